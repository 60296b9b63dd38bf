/*
 * Reads all quote types from the server and hands them out lazily. Each item goes through one
 * transform chain as it is iterated: set the source id from the typedId, strip system fields, then
 * fill an empty unique name.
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
import net.galsazo.pckg.transform.TransformQuoteType;

public class RestQuoteTypeSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestQuoteTypeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        // The chain mutates and returns the same node at each step. The last lambda returns the
        // item so it stays usable as a Function.
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM)
                .andThen((item) -> {
                    TransformQuoteType.setUniqueNameIfEmpty(item);
                    return item;
                });

    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/QTT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch quote types", e));
        // The fetch runs once, when getData is called. Each iterator() call on the returned
        // Iterable wraps it.iterator() again, and items are transformed only as they are read.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }

}
