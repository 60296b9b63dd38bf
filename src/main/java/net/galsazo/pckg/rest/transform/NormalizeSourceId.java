/*
 * Replaces a textual sourceId with the business key of a lookup table found under type code LT.
 * This happens only for items whose sourceTypeCode is in
 * TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES. apply checks both conditions and calls the
 * lookup function built at construction; it then either overwrites sourceId with the key, or warns
 * and keeps the text.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.transform.TransformPricingParameter;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class NormalizeSourceId extends TransformElement {
    private final ProcessingContext ctx;
    private final Function<String, ObjectNode> mapPricingParameterId;

    public NormalizeSourceId(ProcessingContext ctx, EntityLookup entityLookup) {
        this(ctx, id -> Optional.ofNullable(entityLookup.byTypedId("LT", id))
                .map(n -> entityLookup.businessKey(n, false))
                .orElse(null));
    }

    private NormalizeSourceId(ProcessingContext ctx, Function<String, ObjectNode> mapPricingParameterId) {
        this.ctx = ctx;
        this.mapPricingParameterId = mapPricingParameterId;
    }

    @Override
    public ObjectNode apply(ObjectNode objectNode) {
        JsonNode sourceId = objectNode.path("sourceId");
        String sourceTypeCode = objectNode.path("sourceTypeCode").asText();
        // A missing sourceTypeCode reads as empty text. A numeric sourceId, or one already
        // replaced by an object, fails isTextual and is skipped, so a node rewritten once is left
        // alone on a second pass.
        if (sourceId.isTextual() && normalizeSourceIdSupported(sourceTypeCode)) {
            String sourceIdValue = sourceId.asText();

            ObjectNode businessKey = mapPricingParameterId.apply(sourceIdValue);
            if (businessKey == null) {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode), "Could not map sourceId '%s' to business key".formatted(sourceIdValue), null);
            } else {
                objectNode.set("sourceId", businessKey);
            }
        }

        return objectNode;
    }

    /**
     * This is a plain membership test; the allowed codes are defined in TransformPricingParameter.
     */
    private static boolean normalizeSourceIdSupported(String sourceTypeCode) {
        return TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES.contains(sourceTypeCode);
    }
}
