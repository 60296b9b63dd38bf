/*
 * Replaces a sourceId business key object with the id prefix of the matching "LT" entity, stored
 * as a string. This happens only when sourceTypeCode is in
 * TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES. The id is the text of the first match's
 * typedId before the first dot. When nothing matches, a warning is recorded and the sourceId
 * object is kept.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.transform.TransformPricingParameter;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class RestifySourceId extends TransformElement {

    private final ProcessingContext ctx;
    /**
     * Example: a first match with typedId "88.LT" yields "88"; no match, or a typedId whose first
     * dot is missing or at position 0, yields null.
     */
    private final Function<ObjectNode, String> mapPricingParameterBusinessKey;

    public RestifySourceId(ProcessingContext ctx, EntityLookup entityLookup) {
       this(ctx, businessKey -> {Iterable<ObjectNode> it = entityLookup.byBusinessKey("LT", businessKey);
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
                    return null;});
    }

    private RestifySourceId(ProcessingContext ctx,
                             Function<ObjectNode, String> mapPricingParameterBusinessKey) {
        this.ctx = ctx;
        this.mapPricingParameterBusinessKey = mapPricingParameterBusinessKey;
    }

    @Override
    public ObjectNode apply(final ObjectNode objectNode) {
        final JsonNode sourceId = objectNode.path("sourceId");
        // A missing sourceTypeCode reads as an empty string and is tested against the set like any
        // other code.
        final String sourceTypeCode = objectNode.path("sourceTypeCode").asText();
        if (sourceId.isObject() && restifySourceIdSupported(sourceTypeCode)) {
            String sourceIdValue = mapPricingParameterBusinessKey.apply((ObjectNode) sourceId);
            if (sourceIdValue != null) {
                objectNode.put("sourceId", sourceIdValue);
            } else {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode),
                        "Unable to find source object '%s' on partition".formatted(sourceId), null);
            }
        }
        return objectNode;
    }

    private static boolean restifySourceIdSupported(final String sourceTypeCode) {
        return TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES.contains(sourceTypeCode);
    }

}
