/*
 * Reads workflow formulas: a list fetch with permission-aware error handling, plus static
 * single-formula fetches by typedId or by numeric id that the matching consumer also uses. The
 * generic supplier flow lives in RestCalculationLogicSupplier.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformWorkflowFormula;

public class RestWorkflowFormulaSupplier extends RestCalculationLogicSupplier {

    RestWorkflowFormulaSupplier(PfxClient client) {
        super(client.getCommonService(), TransformWorkflowFormula.DESCRIPTOR.getName());
    }

    public static ObjectNode fetchFormula(PfxCommonService pfxService, ObjectNode f) {
        // A missing typedId defaults to "INVALID.", so the dot is found and the prefix "INVALID"
        // then fails in Long.valueOf with NumberFormatException.
        String id = f.path("typedId").asText("INVALID.");
        // Going through Long requires the prefix to be numeric and normalizes it, e.g. "007.WF"
        // gives "7".
        String fid = Long.valueOf(id.substring(0, id.indexOf('.'))).toString();
        return fetchFormula(pfxService, fid);
    }

    public static ObjectNode fetchFormula(PfxCommonService pfxService, String fid) {
        // Only the first element of the get result is used; an empty result makes next() throw
        // NoSuchElementException.
        return pfxService.get("workflowbuildermanager.fetch/" + fid,
                e -> new ProcessingException(RestCalculationLogicSupplier.class.getSimpleName(),
                        "Failed to get workflow formula!", e)).iterator().next();
    }

    @Override
    protected Iterable<ObjectNode> fetchFormulas(ProcessingContext ctx) {
        // Permission failures are reported to the context and other failures become
        // ProcessingExceptions, chosen by MapAuthorizationFailure.
        return pfxService.fetch("fetch/WF",
                new MapAuthorizationFailure(
                        e -> ctx.error(getClass().getSimpleName(),
                                "Insufficient permissions to fetch workflow formulas!", e),
                        e -> new ProcessingException(getClass().getSimpleName(),
                                "Failed to get workflow formulas!", e)));
    }

    @Override
    protected ObjectNode fetchFormula(ObjectNode oldFormula) {
        // Both overrides hand off to the static helpers, using this supplier's service.
        return fetchFormula(pfxService, oldFormula);
    }

    @Override
    protected ObjectNode fetchFormula(String id) {
        return fetchFormula(pfxService, id);
    }
}
