/*
 * Rewrites a numeric parentFormulaId into the business key of the parent formula, as built by
 * TransformCalculationLogic.DESCRIPTOR. The instance form resolves ids from a map of existing
 * formulas given at construction. The static normalize accepts any id-to-formula function, so both
 * forms share one code path.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.LongFunction;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.transform.TransformCalculationLogic;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class NormalizeParentFormulaId extends TransformElement {
    private final ProcessingContext ctx;
    private final Map<Long, ObjectNode> existingFormulas;

    public NormalizeParentFormulaId(ProcessingContext ctx, Map<Long, ObjectNode> existingFormulas) {
        this.ctx = ctx;
        this.existingFormulas = existingFormulas;
    }

    @Override
    public ObjectNode apply(ObjectNode objectNode) {
        return normalize(ctx, objectNode, existingFormulas::get);
    }

    /**
     * A non-numeric parentFormulaId is left alone. For a numeric id with no formula found, a
     * warning is emitted and the numeric id stays; otherwise the id is overwritten in place by the
     * key.
     */
    public static ObjectNode normalize(ProcessingContext ctx, ObjectNode objectNode, LongFunction<ObjectNode> parentFormulaSupplier) {
        JsonNode parentFormulaId = objectNode.path("parentFormulaId");
        if (parentFormulaId.isNumber()) {
            long parentFormulaIdValue = parentFormulaId.asLong();

            ObjectNode parentFormula = parentFormulaSupplier.apply(parentFormulaIdValue);
            if (parentFormula == null) {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode), "Could not map parent formula id '%s' to business key".formatted(parentFormulaIdValue), null);
            } else {
                objectNode.set("parentFormulaId", TransformCalculationLogic.DESCRIPTOR.businessKeyNode(parentFormula));
            }
        }

        return objectNode;
    }
}
