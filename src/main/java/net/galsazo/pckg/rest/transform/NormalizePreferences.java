/*
 * Replaces a numeric preferences id with the business key of the matching preference, using a type
 * code derived from the item's targetType. apply asks getTypeCode for PG or PL, then passes the id
 * and that code to a lookup function built from EntityLookup at construction.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.function.BiFunction;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class NormalizePreferences extends TransformElement {
    private final ProcessingContext ctx;
    private final BiFunction<Integer, String, ObjectNode> mapPreferenceId;

    public NormalizePreferences(ProcessingContext ctx, EntityLookup entityLookup) {
        // The lambda takes the id first and the type code second, but byTypedId receives them as
        // type code, then id.
        this(ctx, (id, type) -> Optional.ofNullable(entityLookup.byTypedId(type, id))
                .map(n -> entityLookup.businessKey(n, false))
                .orElse(null));
    }

    private NormalizePreferences(ProcessingContext ctx, BiFunction<Integer, String, ObjectNode> mapPreferenceId) {
        this.ctx = ctx;
        this.mapPreferenceId = mapPreferenceId;
    }

    @Override
    public ObjectNode apply(ObjectNode objectNode) {
        JsonNode preferencesField = objectNode.path("preferences");
        if (preferencesField.isNumber()) {
            int preferenceId = preferencesField.asInt();

            // getTypeCode runs only for numeric preferences, so an unsupported targetType throws
            // only when there is an id to map.
            ObjectNode normalized = mapPreferenceId.apply(preferenceId, getTypeCode(objectNode));
            if (normalized == null) {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode), "Could not map preferences '%s' to business key".formatted(preferenceId), null);
            } else {
                objectNode.set("preferences", normalized);
            }
        }

        return objectNode;
    }

    public static String getTypeCode(ObjectNode objectNode) {
        String targetType = objectNode.path("targetType").asText();

        switch (targetType) {
            case "LIVE_PRICE_GRID" -> {
                return "PG";
            }
            case "PRICE_LIST" -> {
                return "PL";
            }
            // Any other value, including the empty text that a missing targetType reads as, throws
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("Invalid type");
        }
    }
}
