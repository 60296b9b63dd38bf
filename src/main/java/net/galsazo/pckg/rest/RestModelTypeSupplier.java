/*
 * Supplies every model type on the server as an item. Each one passes through SetupSourceId, built
 * from the client's base URL, and then through RemoveFields.SYSTEM.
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

public class RestModelTypeSupplier implements BasicSupplier {
    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestModelTypeSupplier(final PfxClient client) {
        this.pfxService = client.getCommonService();
        // andThen fixes the order: the source id is set before the system fields are removed.
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/MT", e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch model types", e));
        // The fetch runs once per getData call; each iterator() call wraps a fresh iterator over
        // that result with the same transform.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
