/*
 * Turns a parentFormulaId business key object into the numeric id of the matching formula, taken
 * from a map of known formulas supplied at construction. An unmatched key throws
 * ProcessingException and stops processing of the node instead of recording a warning.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.transform.TransformCalculationLogic;
import net.galsazo.pckg.utils.BusinessKeyUtils;
import net.galsazo.pckg.utils.PackagingUtils;

/**
 * Replace object in objectNode `parentFormulaId` with its id retrieved by `existingFormulas`
 */
public class RestifyParentFormulaId extends TransformElement {

    /**
     * Keyed by the BusinessKey that TransformCalculationLogic derives; a lookup succeeds only when
     * the parent key object yields an equal key.
     */
    private final Map<BusinessKey, ObjectNode> existingFormulas;

    public RestifyParentFormulaId(Map<BusinessKey, ObjectNode> existingFormulas) {
        this.existingFormulas = existingFormulas;
    }

    @Override
    public ObjectNode apply(final ObjectNode objectNode) {
        final JsonNode parentFormulaId = objectNode.path("parentFormulaId");
        // Numeric or absent values are left alone, so running the transform again on its output
        // changes nothing.
        if (parentFormulaId.isObject()) {
            BusinessKey parentFormulaBusinessKey = TransformCalculationLogic.businessKey((ObjectNode) parentFormulaId);
            ObjectNode parentFormula = existingFormulas.get(parentFormulaBusinessKey);
            if (parentFormula == null) {
                throw new ProcessingException(BusinessKeyUtils.getBusinessKey(objectNode),
                        "Unable to find source object '%s' on partition".formatted(parentFormulaId), null);
            }
            objectNode.put("parentFormulaId", PackagingUtils.parseItemId(parentFormula));
        }
        return objectNode;
    }

}
