/*
 * Reads data marts from the server through the common service and hands them out lazily. Each one
 * first gets its source id set from the client's base URL and then has its fields and rank
 * canonicalized. The partition is recorded in the processing map before the fetch. A
 * SecurityException is reported to the context as an error and yields an empty result instead of
 * propagating.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.CanonicalizeFieldsRank;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;

public class RestDataMartSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;
    private final Function<ObjectNode,ObjectNode> transformObjectSetup;

    public RestDataMartSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(CanonicalizeFieldsRank.INSTANCE);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {

        // The partition is stored before the fetch, so it is present even when the fetch fails
        // with SecurityException and an empty list is returned.
        ctx.processingMap().put("SOURCE_partition", pfxService.getPartition());

        try {
            Iterable<ObjectNode> fetched = pfxService.fetch("datamart.getfcs/DM",
                            new MapAuthorizationFailure(
                                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch data marts", e)));
            Iterator<ObjectNode> it = fetched.iterator();
            // touch the iterator so the request runs inside this try block
            it.hasNext();
            // Every call to iterator() on the returned Iterable wraps the same underlying
            // iterator. A second iteration therefore continues where the first stopped rather than
            // starting over.
            return () -> new TransformingIterator<>(it, transformObjectSetup);

        } catch(SecurityException e) {
            // Only the cause of the SecurityException is passed on to the error report, not the
            // exception itself.
            ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch data marts!", e.getCause());
            return Collections.<ObjectNode>emptyList();
        }
    }

}
