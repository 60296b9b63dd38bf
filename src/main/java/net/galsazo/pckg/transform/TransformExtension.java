/*
 * Adapts the entity-attribute flow to extension records. The record is trimmed to its own fields,
 * each nested attribute is normalized with the agent-aware field list, and the record is reported
 * first under its uniqueName and then each attribute under "uniqueName key".
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RetainFields;

public abstract class TransformExtension extends TransformEntityAttribute {
    public static final String DIRNAME_attributes =  "attributes";

    public static final String FILENAME_extension = "extension.json";

    /**
     * Differs from FIELDS_CONFIG_PX only by also keeping uniqueName and attributes, which the root
     * of an extension record needs.
     */
    private static final List<String> FIELDS_PX = ImmutableList.of("uniqueName", "attributes",
            "allowSearch", "allowPASearch",
            "businessKey", "label", "numberOfAttributes",
            "userGroupEdit", "userGroupViewDetails", "priority");

    public static final List<String> FIELDS_CONFIG_PX = ImmutableList.of(
            "allowSearch", "allowPASearch", "businessKey", "label", "numberOfAttributes",
            "userGroupEdit", "userGroupViewDetails", "priority");

    protected TransformExtension(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected void itemProcessed(ProcessingContext ctx, ObjectNode item) {
        String parent = item.path("uniqueName").asText();
        ctx.itemProcessed(parent, item);
        // The trailing space separates parent and attribute key, so extension "X" with attribute
        // "color" is reported as "X color".
        attributesProcessed(parent + " ", ctx, item);
    }

    @Override
    Function<ObjectNode, ObjectNode> rootTransform(ProcessingContext ctx) {
        // Null values are dropped before the field whitelist is applied to the root record.
        return IgnoreNullValues.INSTANCE.andThen(new RetainFields(ctx, FIELDS_PX));
    }

    @Override
    Function<ObjectNode, ObjectNode> attributeTransform(ProcessingContext ctx) {
        // compose places the "name" removal before the whole metadata chain, and it mutates the
        // node in place.
        return
                entityAttributeMetaTransform(ctx, null, FIELDS_AttributeMetaWithAgent)
                        .compose(x -> {
                            x.remove("name");
                            return x;
                        });
    }

}
