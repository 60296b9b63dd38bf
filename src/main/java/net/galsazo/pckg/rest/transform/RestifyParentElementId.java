/*
 * Resolves the parentElementId names of a node's elements to ids when the node has a numeric
 * parentFormulaId. The parent formula is fetched through the service and its elements are indexed
 * by elementName. Each of the node's elements that has a parentElementId then gets the matching
 * parent element's item id. A parent formula that cannot be found, or a name absent from it,
 * produces a warning instead of a failure.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.RestCalculationLogicSupplier;
import net.galsazo.pckg.utils.BusinessKeyUtils;
import net.galsazo.pckg.utils.PackagingUtils;

/**
 * Convert each element's `parentElementId` (the parent element's name) to the parent element's `id`
 */
public class RestifyParentElementId extends TransformElement {

    private final ProcessingContext ctx;

    private final PfxCommonService pfxService;

    public RestifyParentElementId(ProcessingContext ctx, PfxCommonService pfxService) {
        this.ctx = ctx;
        this.pfxService = pfxService;
    }

    @Override
    public ObjectNode apply(final ObjectNode objectNode) {
        final JsonNode parentFormulaId = objectNode.path("parentFormulaId");
        if (parentFormulaId.isNumber()) {
            // The numeric id is passed as text; a null result is warned about in the else branch.
            final ObjectNode parentFormula = RestCalculationLogicSupplier.fetchFormula(pfxService, parentFormulaId.asText());
            if (parentFormula != null) {
                final JsonNode parentFormulaElements = parentFormula.get("elements");
                final ArrayNode elements = (ArrayNode)objectNode.get("elements");
                // If either formula has no elements array, no names are rewritten and no warning
                // is given.
                if (parentFormulaElements != null && elements != null) {
                    // Collectors.toMap throws IllegalStateException if two parent elements share
                    // an elementName.
                    final Map<String, JsonNode> parentFormulaElementsMap = StreamSupport.stream(parentFormulaElements.spliterator(), false)
                            .collect(Collectors.toMap(formulaElement -> formulaElement.get("elementName").asText(), Function.identity()));
                    for (int i = 0; i < elements.size(); i++) {
                        final ObjectNode element = (ObjectNode)elements.get(i);
                        // Elements without parentElementId are left alone; an explicit JSON null
                        // is present and is looked up as the text "null".
                        if (!element.path("parentElementId").isMissingNode()) {
                            final String parentElementName = element.get("parentElementId").asText();
                            final JsonNode parentElement = parentFormulaElementsMap.get(parentElementName);
                            if (parentElement == null) {
                                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode),
                                        "Unable to find parent element '%s' in parent formula on partition".formatted(parentElementName), null);
                                // An unresolved name keeps its original text, and the loop moves
                                // on to the next element.
                                continue;
                            }
                            // Example: a parent element named "Margin" whose parsed item id is 17
                            // turns parentElementId "Margin" into 17.
                            Long parentElementId = PackagingUtils.parseItemId((ObjectNode) parentElement);
                            element.put("parentElementId", parentElementId);
                        }
                    }
                }
            } else {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode),
                        "Unable to find source object '%s' on partition".formatted(parentFormulaId), null);
            }
        }
        return objectNode;
    }

}
