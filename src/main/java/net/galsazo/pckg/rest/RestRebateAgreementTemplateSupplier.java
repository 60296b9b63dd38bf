/*
 * Reads rebate agreement templates from the server, but only when the user holds the RM_RAT role.
 * Without it, a warning is logged and an empty list is returned. Otherwise the fetched items are
 * handed out lazily, and each one has its source id set from the typedId and its system fields
 * removed as it is read.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;

public class RestRebateAgreementTemplateSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestRebateAgreementTemplateSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        // Unlike the quote type supplier, the chain has no unique-name step, so items are only
        // given a source id and stripped of system fields.
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM)
        ;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // The role check happens before the fetch. Failing to load the user profile throws a
        // ProcessingException, while simply lacking the role does not.
        if (!pfxService.hasRole("RM_RAT"
                , e -> new ProcessingException(
                        getClass().getSimpleName(),
                        "Unable to fetch user profile!",
                        e
                )
        )) {
            ctx.warn(getClass().getSimpleName(),
                    "Insufficient permissions to fetch rebate agreement templates, 'Manage Rebate Agreement Templates' role is required!",
                    null);
            // An empty list lets the run continue with no templates instead of failing the whole
            // supplier.
            return Collections.emptyList();
        }
        Iterable<ObjectNode> it = pfxService.fetch("rebateagreementtemplate.fetch",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch rebate agreement templates", e));
        // Each iterator() call on the result re-iterates the fetched Iterable and transforms items
        // only as they are consumed.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }

}
