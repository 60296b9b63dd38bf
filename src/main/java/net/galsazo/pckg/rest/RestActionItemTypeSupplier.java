/*
 * Fetches all action item types from the server and supplies them as an Iterable that transforms
 * each element lazily while it is iterated. Each element gets a source id built from its typedId
 * and the client base URL, and then has system fields removed. The fetch runs once per getData
 * call.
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

public class RestActionItemTypeSupplier implements BasicSupplier {
    private final PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestActionItemTypeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        // Composed so that the source id is set first and RemoveFields.SYSTEM then runs on that
        // result.
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/AIT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch action item types.", e)
        );
        // A lambda Iterable, so every iterator() call wraps a fresh iterator of the fetched
        // result.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
