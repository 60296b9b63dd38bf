/*
 * Reads all custom form types from the server and hands them out lazily. Each object passes
 * through SetupSourceId.fromTypedId, built with the client's base URL, and then through
 * RemoveFields.SYSTEM as it is iterated.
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

public class RestCustomFormTypeSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestCustomFormTypeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        // Built once per supplier and reused by every iteration. SetupSourceId runs before the
        // system fields are stripped.
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // The fetch is issued once per getData call. Each iterator() of the returned Iterable
        // wraps a fresh iterator over that same result and applies the transformation element by
        // element.
        final Iterable<ObjectNode> it = pfxService.fetch("fetch/CFOT", e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch custom form types.", e));
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
