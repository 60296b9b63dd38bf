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
 * Reads all contract term types for export.
 */
public class RestContractTermTypeSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestContractTermTypeSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        // Each item first gets its source id set up from typedId, then loses its system fields.
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/CTT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch contract term types", e));
        // The fetch runs once per getData call. Each iterator() call wraps it.iterator() and
        // transforms items only as they are read.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }

}
