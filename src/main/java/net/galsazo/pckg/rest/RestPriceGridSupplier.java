/*
 * Fetches price grids over REST, either all of them or one whose id comes from the context's
 * single-item filter, and returns them as a lazy iterable. Each grid gets the source id setup and
 * has its system fields removed. Outside shallow mode each grid's "configuration" field is also
 * unfolded, and its inputs and header inputs are normalized through an EntityLookup.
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
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeConfiguration;
import net.galsazo.pckg.transform.TransformPriceGrid;

public class RestPriceGridSupplier implements BasicSupplier {
    protected PfxCommonService pfxService;

    public RestPriceGridSupplier(PfxClient client) {
        pfxService = client.getCommonService();
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // Null when the filter does not select a price grid from this base URL, which leads to
        // fetching all grids.
        String priceGridId = RestSupplierFactory.getRestIdFromSingleItemFilter(ctx, TransformPriceGrid.DESCRIPTOR.getName(), pfxService.getBaseUrl());

        MapAuthorizationFailure exceptionHandler = new MapAuthorizationFailure(
                e -> ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch pricegrids!", e),
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch pricegrids", e));

        Function<ObjectNode,ObjectNode> transformation = SetupSourceId.fromTypedId(pfxService.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);

        // Shallow mode skips unfolding and normalizing, so its output keeps "configuration"
        // unfolded.
        if (!ctx.isShallow()) {
            transformation = transformation
                    .andThen(new UnfoldField(ctx, "configuration"))
                    .andThen(NormalizeConfiguration.normalizeInputs(EntityLookup.forSupplier(ctx, pfxService), ctx))
                    .andThen(NormalizeConfiguration.normalizeHeaderInputs(EntityLookup.forSupplier(ctx, pfxService), ctx));
        }

        Iterable<ObjectNode> it;

        if (priceGridId == null) {
            it = pfxService.fetch("fetch/PG", exceptionHandler);
        } else {
            it = pfxService.get("fetch/PG/" + priceGridId, exceptionHandler);
        }

        // Effectively final copy for the lambda. Each iteration of the result builds a new
        // iterator over the fetched items.
        Function<ObjectNode,ObjectNode> transformObjects = transformation;
        return () -> new TransformingIterator<>(it.iterator(), transformObjects);
    }
}
