/*
 * Reads all sellers from fetch/SL and yields each one with a source id set from its typedId and
 * the base URL, and with the system fields removed.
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

public class RestSellerSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;
    /**
     * Built once in the constructor and shared by every iterator that getData returns.
     */
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestSellerSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
            .andThen(RemoveFields.SYSTEM);
    }

    @Override public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/SL", e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch seller.", e));
        // Each iterator() call starts a new iterator over the fetched result and applies the
        // transformation to items as they are read.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }

}
