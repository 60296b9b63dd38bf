/*
 * Fetches rebate types from the source system and exposes them as a lazily transformed Iterable.
 * getData calls the RBT fetch once per invocation. Each iterator then runs every node through a
 * transform built once in the constructor: it sets the source id from the typedId using the
 * client's base URL, then removes system fields.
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

/**
 * RestRebateTypeSupplier fetches rebate types from the source system
 *
 */
public class RestRebateTypeSupplier implements BasicSupplier {
    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateTypeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        // andThen makes the source id setup run before RemoveFields.SYSTEM.
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/RBT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch rebate types", e));
        // Each iterator() call wraps a new iterator from it, so the transform is applied as
        // elements are read.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
