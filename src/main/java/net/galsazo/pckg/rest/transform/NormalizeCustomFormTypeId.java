/*
 * Replaces a numeric typeId on an item with the uniqueName of the matching custom form type,
 * resolved through EntityLookup under type code CFOT. The lookup is wrapped into a function at
 * construction, and apply calls it once per item, warning through the ProcessingContext when
 * nothing matches.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class NormalizeCustomFormTypeId extends TransformElement {
    private final ProcessingContext ctx;
    private final Function<Long, ObjectNode> mapTypeId;

    public NormalizeCustomFormTypeId(ProcessingContext ctx, EntityLookup entityLookup) {
        // A null EntityLookup leaves the mapping function null, so apply then warns for every
        // numeric typeId instead of skipping it.
        this(ctx, entityLookup == null ? null : typedId -> Optional.ofNullable(entityLookup.byTypedId("CFOT", typedId))
                                                                              .map(n -> entityLookup.businessKey(n, false))
                                                                              .orElse(null));
    }

    private NormalizeCustomFormTypeId(ProcessingContext ctx, Function<Long, ObjectNode> mapTypeId) {
        this.ctx = ctx;
        this.mapTypeId = mapTypeId;
    }

    @Override
    public ObjectNode apply(ObjectNode objectNode) {
        JsonNode typeId = objectNode.path("typeId");
        if (typeId.isNumber()) {
            Long typeIdValue = typeId.asLong();

            ObjectNode businessKey = mapTypeId == null ? null : mapTypeId.apply(typeIdValue);
            if (businessKey == null) {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode), "Could not map typeId '%s' to business key".formatted(typeIdValue), null);
            } else {
                // Only the uniqueName of the business key is kept, and typeId is removed only on
                // success, so a failed item keeps its original id.
                objectNode.set("customFormType", businessKey.path("uniqueName"));
                objectNode.remove("typeId");
            }
        }

        return objectNode;
    }
}
