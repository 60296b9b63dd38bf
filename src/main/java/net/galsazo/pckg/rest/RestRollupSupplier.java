package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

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
 * Reads the rollups that no simulation owns, sets a source id from typedId and the base URL, and
 * drops system fields and "draft".
 */
public class RestRollupSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestRollupSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        // Built once and shared by every iterator that getData returns.
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM).andThen(new RemoveFields(ImmutableList.of("draft")));
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {

        Iterable<ObjectNode> it = pfxService.fetch("datamart.getrollups",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch rollups", e));

        // Each iteration starts a fresh iterator over the fetched result and transforms items one
        // by one as they are read. Rollups owned by a simulation are left to SimulationPA.
        return () -> new TransformingIterator<>(it.iterator(), x -> x.path("owner").asText("").startsWith("DMSIM.") ? null : transformObjectSetup.apply(x));
    }

}
