/*
 * Adapts the calculation-logic consumer to workflow formulas. It supplies the cleanup function,
 * the fetch, create, update and delete endpoints, and per-formula fetching through
 * RestWorkflowFormulaSupplier, while the base class drives processing.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformWorkflowFormula;

public class RestWorkflowFormulaConsumer extends RestCalculationLogicConsumer {

    RestWorkflowFormulaConsumer(PfxClient pfxClient) {
        super(pfxClient);
    }

    @Override
    protected Function<ObjectNode, ObjectNode> normalizeFormulaFunction(ProcessingContext ctx) {
        // Incoming workflow formulas are normalized by the cleanup function
        // TransformWorkflowFormula builds for this context.
        return TransformWorkflowFormula.getCleanupFormulaFunction(ctx);
    }

    @Override
    protected Iterable<ObjectNode> fetchFormulas() {
        return pfxService.fetch("fetch/WF",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get workflow formulas!", e));
    }

    @Override
    protected ObjectNode fetchFormula(ObjectNode oldFormula) {
        // Single-formula fetch is shared with the supplier, which resolves the numeric id from the
        // formula's typedId.
        return RestWorkflowFormulaSupplier.fetchFormula(pfxService, oldFormula);
    }

    @Override
    protected ObjectNode createFormula(ObjectNode formula) {
        return pfxService.add("add/WF", formula,
                e -> new ProcessingException(formula, "Unable to create workflow formula", e));
    }

    @Override
    protected ObjectNode updateFormula(ProcessingContext ctx, ObjectNode existing, ObjectNode formula, boolean justCreated) {
        String typedId = existing.path("typedId").asText();
        // When the incoming formula omits workflowType, the stored value is copied in so the
        // update body and the comparison carry it.
        if (!existing.path("workflowType").isMissingNode() && formula.path("workflowType").isMissingNode()) {
            formula.set("workflowType", existing.path("workflowType"));
        }
        // The id is the typedId up to the first dot; outside syntax-check mode the path gains a
        // suffix, e.g. "42.WF" gives "workflowbuildermanager.update/42/incremental/compileOnly".
        String apiPath = "workflowbuildermanager.update/" + typedId.substring(0, typedId.indexOf('.'));
        if (!ctx.isSyntaxCheck()) {
            apiPath = apiPath + "/incremental/compileOnly";
        }
        return pfxService.update(apiPath, existing, formula,
                compareFormulaFunction(ctx, justCreated, false),
                e -> new ProcessingException(formula, "Unable to update workflow formula", e));
    }

    @Override
    protected void deleteFormula(BusinessKey businessKey, String id) {
        // The formula is named only by the id in the path, so the request body is null.
        pfxService.delete("workflowbuildermanager.delete/" + id, null,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                        "Unable to delete workflow formula: " + businessKey, e)));
    }
}
