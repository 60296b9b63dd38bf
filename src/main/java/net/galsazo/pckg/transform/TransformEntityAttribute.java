/*
 * Normalizes entity attribute metadata and streams it from a supplier to a consumer. The static
 * helpers build a function chain that reshapes one attribute node, rewrites lookup-table ids
 * inside fieldValueOptions.fetchUrl, and compute field-level differences between two attribute
 * nodes. transform() reads all items, runs the root transform and then the per-attribute transform
 * on each entry under "attributes", hands the item to the consumer, and then reports it to the
 * context. Subclasses replace rootTransform, attributeTransform and itemProcessed to adapt this
 * flow.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

@SuppressWarnings("unused")
public abstract class TransformEntityAttribute implements Transformation {
    /**
     * Normalized collection of all <em>interesting</em> fields of {@code com.galsazo.pipeline.dto.EntityAttribute}
     */
    public static final List<String> FIELDS_AttributeMeta = Arrays.asList("cssProperties",
            "description", "entityRefTypeCode", "fieldName", "fieldType",
            "fieldValueOptions",
            "formatType", "label", "labelTranslations",
            "readOnly",
            "requiredField",
            "moduleCategoryUN");

    /**
     * The attribute meta fields extended by {@code agentMetaKey}.
     */
    public static final List<String> FIELDS_AttributeMetaWithAgent;

    /**
     * Used for a single pass in transform() and closed when that pass ends, so each instance
     * serves one run.
     */
    private final BasicSupplier supplier;
    private final BasicConsumer consumer;

    static {
        // The base list comes from Arrays.asList and is fixed-size, so adding to it directly would
        // throw; it is copied into an ArrayList first.
        List<String> fields = new ArrayList<>(FIELDS_AttributeMeta);
        fields.add("agentMetaKey");
        FIELDS_AttributeMetaWithAgent = Collections.unmodifiableList(fields);
    }

    /**
     * Uses the default field list; passing a null idMapping makes the chain fall back to the map
     * stored in the context.
     */
    static Function<ObjectNode, ObjectNode> entityAttributeMetaTransform(ProcessingContext ctx, Map<String, String> idMapping) {
        return entityAttributeMetaTransform(ctx, idMapping, FIELDS_AttributeMeta);
    }

    /**
     * The steps run in the order listed, so the fetchUrl rewrite sees only nodes that have already
     * been filtered down to the given fields; the node is changed in place and the same instance
     * is returned.
     */
    static Function<ObjectNode, ObjectNode> entityAttributeMetaTransform(ProcessingContext ctx, Map<String, String> idMapping, List<String> fields) {
        return new UnfoldField(ctx, "fieldValueOptions", "labelTranslations")
                .andThen(RemoveFields.SYSTEM)
                .andThen(IgnoreNullValues.INSTANCE)
                .andThen(new RetainFields(ctx, fields))
                .andThen(x -> {
                    // path() yields a missing node instead of null, so an absent fieldValueOptions
                    // or fetchUrl becomes the empty string and skips the rewrite.
                    JsonNode fieldValueOptions = x.path("fieldValueOptions");
                    JsonNode fetchUrlNode = fieldValueOptions.path("fetchUrl");
                    String fetchUrl = fetchUrlNode.asText("");
                    // fetchUrl can only be non-empty when fieldValueOptions is an object, which
                    // keeps the ObjectNode casts below valid. Example:
                    // "lookuptablemanager.fetch/123" gives sourceId "123"; with mapping {123→456},
                    // fetchUrl becomes "lookuptablemanager.fetch/456".
                    if (fetchUrl.startsWith("lookuptablemanager.fetch/")) {
                        // fetchUrl should be '<prefix>/<ref.table.ID>', if this is a reference table
                        String sourceId = fetchUrl.substring("lookuptablemanager.fetch/".length());
                        // An explicit idMapping wins; only when it is null is the context entry
                        // "LT_ID_MAP" used, through an unchecked cast.
                        Map<String, String> mapping = idMapping;
                        if (mapping == null) {
                            mapping = (Map) ctx.get("LT_ID_MAP");
                        }
                        String targetId;
                        // The rewrite runs only when a map exists and it holds sourceId; otherwise
                        // control falls to the file-id normalization.
                        if (mapping != null && (targetId = mapping.get(sourceId)) != null) {
                            ObjectNode options = (ObjectNode) fieldValueOptions;
                            options.put("fetchUrl", "lookuptablemanager.fetch/" + targetId);
                            // metaKeyPrefix is overwritten only if it is already present; it is
                            // never added.
                            if (!options.path("metaKeyPrefix").isMissingNode()) {
                                options.put("metaKeyPrefix", targetId);
                            }
                        } else {
                            // When this normalization reports false, the options stay as they were
                            // and the context gets a warning that names the whole URL and the
                            // extracted id.
                            if (!NormalizeFieldValueOptions.normalizeFetchUrlFileId(sourceId, (ObjectNode) fieldValueOptions)) {
                                ctx.warn(x, String.format(
                                        "Attribute metadata references unknown pricing parameter (in fetchUrl: '%s'), '%s' cannot be mapped using the processed pricing parameters!",
                                        fetchUrl, sourceId), null);
                            }
                        }
                    }
                    return x;
                });
    }

    public static ObjectNode changedAttributeMetaFields(ObjectNode oldNode, ObjectNode newNode) {
        return changedFields(oldNode, newNode, FIELDS_AttributeMeta);
    }

    /**
     * Returns a new object holding only the listed fields whose values are not equivalent, using
     * the new value. Example: old label "A", new label "B", with the same description, gives
     * {"label":"B"}. If no listed field differs, the result is an empty object.
     */
    public static ObjectNode changedFields(ObjectNode oldNode, ObjectNode newNode, List<String> fields) {
        ObjectNode retVal = newNode.objectNode();
        for (String field : fields) {
            JsonNode oldValue = oldNode.path(field);
            JsonNode newValue = newNode.path(field);
            if (!ObjectNodeEquivalence.INSTANCE.equals(oldValue, newValue)) {
                // A deep copy keeps the result from sharing child nodes with newNode.
                retVal.set(field, newValue.deepCopy());
            }
        }
        return retVal;
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    TransformEntityAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    protected abstract TypeDescriptor getTypeDescriptor();

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            TypeDescriptor typeDescriptor = getTypeDescriptor();
            Iterable<ObjectNode> data = supplier.getData(ctx, typeDescriptor);
            // A null data source means there is nothing to do; the finally block still closes the
            // supplier and the consumer.
            if (data == null) {
                return;
            }

            // Both functions are built once and reused for every item.
            Function<ObjectNode, ObjectNode> transform = attributeTransform(ctx);
            Function<ObjectNode, ObjectNode> rootTransform = rootTransform(ctx);
            for (ObjectNode elem : data) {
                elem = rootTransform.apply(elem);
                JsonNode attrs = elem.path("attributes");
                // Each attribute value must be an object, because a non-object fails the cast and
                // aborts the run. Entries are replaced in place through setValue.
                if (attrs.isObject()) {
                    attrs.fields().forEachRemaining(e -> e.setValue(transform.apply((ObjectNode) e.getValue())));
                }

                // The consumer receives the item before it is reported as processed.
                consumer.acceptData(filter, typeDescriptor, ctx, elem);
                itemProcessed(ctx, elem);
            }
        } finally {
            supplier.close();
            consumer.close();
        }
    }

    protected void itemProcessed(ProcessingContext ctx, ObjectNode item) {
        attributesProcessed("", ctx, item);
    }

    /**
     * Each attribute is reported under parentPrefix plus its key; for example, prefix "P1 " and
     * key "color" give "P1 color".
     */
    void attributesProcessed(String parentPrefix, ProcessingContext ctx, ObjectNode root) {
        JsonNode attrs = root.path("attributes");
        if (attrs.isObject()) {
            attrs.fields().forEachRemaining(x -> {
                ctx.itemProcessed(parentPrefix + x.getKey(), (ObjectNode) x.getValue());
            });
        }
    }

    Function<ObjectNode, ObjectNode> rootTransform(ProcessingContext ctx) {
        return Function.identity();
    }

    Function<ObjectNode, ObjectNode> attributeTransform(ProcessingContext ctx) {
        return entityAttributeMetaTransform(ctx, null);
    }
}
