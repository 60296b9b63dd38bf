/*
 * Serializes a node's fieldValueOptions object into a JSON string. First it replaces a
 * fetchUrl_target business key with a fetchUrl that points at the matched entity. Resolution uses
 * an entity lookup that yields the part of the entity's typedId before the first dot. With no
 * lookup, the options are serialized unchanged. A target that cannot be resolved keeps
 * fetchUrl_target and produces a warning.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.BiFunction;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class RestFieldValueOptions extends TransformElement {

    private final ProcessingContext ctx;

    /**
     * Null when the lookup given to the constructor was null; otherwise maps a business key and
     * type code to the id prefix of the first match. Example: typedId "123.LT" gives "123", while
     * a typedId with no dot, or one starting with a dot, gives null.
     */
    private final BiFunction<ObjectNode, String, String> mapBusinessKey;

    public RestFieldValueOptions(ProcessingContext ctx, EntityLookup entityLookup) {
        this(ctx, entityLookup == null ? null : (businessKey, typeCode) -> {
                    Iterable<ObjectNode> it = entityLookup.byBusinessKey(typeCode, businessKey);
                    if (it != null) {
                        Iterator<ObjectNode> data = it.iterator();
                        if (data.hasNext()) {
                            String typedId = data.next().path("typedId").asText("");
                            int dotIndex = typedId.indexOf('.');
                            if (dotIndex > 0) {
                                return typedId.substring(0, dotIndex);
                            }
                        }
                    }
                    return null;
                }
        );
    }

    private RestFieldValueOptions(ProcessingContext ctx,
                                  BiFunction<ObjectNode, String, String> mapBusinessKey) {
        this.ctx = ctx;
        this.mapBusinessKey = mapBusinessKey;
    }

    @Override
    public ObjectNode apply(final ObjectNode jsonNode) {

        final JsonNode propNode = jsonNode.get("fieldValueOptions");

        // An absent or non-object fieldValueOptions is returned untouched, so a value already
        // turned into text is not serialized twice.
        if (propNode != null && propNode.isObject()){
            Optional.ofNullable(mapBusinessKey)
                    .ifPresent(m -> restify((ObjectNode) propNode, jsonNode, m));
            try {
                // Writes the string form back into the same field; serialization failures surface
                // as unchecked exceptions.
                jsonNode.put("fieldValueOptions", ctx.objectMapper().writeValueAsString(propNode));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return jsonNode;
    }

    private void restify(ObjectNode fieldValueOptions, ObjectNode jsonNode, BiFunction<ObjectNode, String, String> mapper) {
        JsonNode fetchUrlTarget = fieldValueOptions.path("fetchUrl_target");
        if(fetchUrlTarget.isObject()) {
            JsonNode typeNode = fetchUrlTarget.get("fetchUrl_type");
            // An absent fetchUrl_type defaults to "LT".
            String type = typeNode != null && ! typeNode.isMissingNode()
                    ? typeNode.asText() : "LT";
            String targetId = mapper.apply((ObjectNode) fetchUrlTarget, type);
            if (targetId != null) {
                fieldValueOptions.remove("fetchUrl_target");
                fieldValueOptions.put("fetchUrl", getFetchUrl(type, targetId));
                // When the flag is true, the resolved id is copied into metaKeyPrefix; the flag
                // itself is removed whatever its value once the target resolves.
                if (fieldValueOptions.path("metaKeyPrefix_is_fetchUrl_target").asBoolean()) {
                    fieldValueOptions.put("metaKeyPrefix", targetId);
                }
                fieldValueOptions.remove("metaKeyPrefix_is_fetchUrl_target");
            } else {
                ctx.warn(jsonNode, BusinessKeyUtils.getBusinessKey(jsonNode),
                        String.format("Attribute metadata references pricing parameter's or datasource business key (in %s: '%s'), but a pricing parameter/datasource with such a business key cannot be found!",
                                "fetchUrl_target", fetchUrlTarget), null);
            }
        }
    }

    private static String getFetchUrl(String type, String targetId) {
        // Only "LT" and "DMDS" are accepted, and any other type throws IllegalArgumentException,
        // which happens only after an id has been resolved. Example: ("DMDS", "42") gives
        // "datamart.fetch/42.DMDS".
        return switch (type) {
            case "LT" -> "lookuptablemanager.fetch/" + targetId;
            case "DMDS" -> "datamart.fetch/" + targetId + ".DMDS";
            default -> throw new IllegalArgumentException("Invalid type");
        };
    }
}
