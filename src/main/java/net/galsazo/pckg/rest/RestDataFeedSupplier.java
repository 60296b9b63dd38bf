/*
 * Reads all data feeds from the service in one eager, parallel fetch. It applies source-id setup
 * and field canonicalization to each feed and returns them as a list. It first records the source
 * partition in the processing map. If fetching fails with a SecurityException, it logs an error
 * and returns an empty list.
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
import net.galsazo.pckg.processing.element.CanonicalizeFieldsRank;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;

public class RestDataFeedSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestDataFeedSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(CanonicalizeFieldsRank.INSTANCE);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // Stored before fetching, so the partition is present even if the fetch then fails.
        ctx.processingMap().put("SOURCE_partition", pfxService.getPartition());
        try {
            // toList makes the fetch and every transform run here, inside the try, so a
            // SecurityException raised while fetching is caught below.
            return pfxService
                    .fetch("datamart.getfcs/DMF", new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
                            "Unable to fetch data feeds", e)))
                    .fetchParallel()
                    .stream()
                    .map(transformObjectSetup)
                    .toList();
        } catch (SecurityException e) {
            // The exception's cause, not the SecurityException itself, is passed on as the error
            // cause.
            ctx.error(this.getClass().getSimpleName(), "Insufficient permissions to fetch data feeds!", e.getCause());
            return Collections.emptyList();
        }
    }
}
