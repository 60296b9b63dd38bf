/*
 * Reads price optimizer models from fetch/DMM and returns them transformed as they are read:
 * source id from the client base URL, then RemoveFields.SYSTEM, then normalizeCalculationConfig
 * with a supplier-side EntityLookup. The consumer of the same collection applies
 * restifyCalculationConfig in its acceptData. No partition version check is made.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.NormalizeConfiguration;

public class RestPriceOptimizerModelSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;

    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestPriceOptimizerModelSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/DMM",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch PO models", e));
        // The full chain, including the EntityLookup for ctx, is rebuilt on each iterator() call
        // and applied element by element while reading.
        return () -> new TransformingIterator<>(it.iterator(),
                transformObjectSetup.andThen(NormalizeConfiguration.normalizeCalculationConfig(EntityLookup.forSupplier(ctx, pfxService), ctx)));
    }

}
