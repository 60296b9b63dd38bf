/*
 * Replaces a preferences business key object with the integer id of the matching entity. The
 * lookup uses the type code that NormalizePreferences.getTypeCode derives from the node. The id is
 * the part of the matched typedId before the first dot. With no lookup the preferences object is
 * left as it is; with no match it is removed and a warning is recorded.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.function.BiFunction;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class RestifyPreferences extends TransformElement {

    private final ProcessingContext ctx;

    private final BiFunction<ObjectNode, String, Integer> mapPreferences;

    public RestifyPreferences(ProcessingContext ctx, EntityLookup entityLookup) {
        this(ctx, entityLookup == null ? null : (businessKey, typeCode) -> {
            Iterable<ObjectNode> it = entityLookup.byBusinessKey(typeCode, businessKey);
            if (it != null) {
                Iterator<ObjectNode> data = it.iterator();
                if (data.hasNext()) {
                    String typedId = data.next().path("typedId").asText("");
                    int dotIndex = typedId.indexOf('.');
                    if (dotIndex > 0) {
                        // Example: typedId "57.X" gives 57; a non-numeric prefix makes
                        // Integer.parseInt throw NumberFormatException.
                        return Integer.parseInt(typedId.substring(0, dotIndex));
                    }
                }
            }
            return null;
        });
    }

    private RestifyPreferences(ProcessingContext ctx,
                               BiFunction<ObjectNode, String, Integer> mapPreferences) {
        this.ctx = ctx;
        this.mapPreferences = mapPreferences;
    }

    @Override
    public ObjectNode apply(final ObjectNode objectNode) {
        final JsonNode preferences = objectNode.path("preferences");
        // The mapper is null only when the constructor received a null lookup, and in that case
        // the object is left untouched.
        if(preferences.isObject() && mapPreferences != null) {
            Integer preferenceId = mapPreferences.apply((ObjectNode) preferences, NormalizePreferences.getTypeCode(objectNode));
            if (preferenceId != null) {
                objectNode.put("preferences", preferenceId);
            } else {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode),
                        "Unable to find source object on partition", null);
                objectNode.remove("preferences");
            }
        }
        return objectNode;
    }
}
