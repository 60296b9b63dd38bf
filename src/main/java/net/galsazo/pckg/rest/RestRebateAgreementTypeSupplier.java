/*
 * Reads rebate agreement types from the source system and hands them on lazily. getData fetches
 * the HRT list once per call and wraps it in an Iterable whose iterators transform each node as it
 * is read. The transform, built once in the constructor, sets the source id from the typedId using
 * the client's base URL and then strips system fields.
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
 * Supplier to fetch rebate agreement types from the source system
 *
 */
public class RestRebateAgreementTypeSupplier implements BasicSupplier {
    private final PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateAgreementTypeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        // andThen fixes the order: the source id is set first, then RemoveFields.SYSTEM runs on
        // the result.
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/HRT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch rebate agreement type.", e));
        // Each call to iterator() wraps a new iterator taken from it, applying the transform per
        // element.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
