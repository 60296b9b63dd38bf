/*
 * Reads all product competition config records from the common REST service and hands them out as
 * a lazily transformed sequence. For each record, the source id is set up from the client's base
 * URL, then system fields are removed, then the context's unfold field is applied, in that order.
 * The fetch happens when getData is called; every iterator() call on the result wraps a fresh
 * iterator over that fetched result.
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
import net.galsazo.pckg.transform.TransformProductCompetitionConfig;

public class RestProductCompetitionConfigSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestProductCompetitionConfigSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        var it = this.pfxService.fetch("fetch/PCOMPCO",
                e -> new ProcessingException(this.getClass().getSimpleName(),
                        "Unable to fetch product competition configurations.", e));

        return () -> new TransformingIterator<>(it.iterator(),
                transformObjectSetup.andThen(TransformProductCompetitionConfig.getUnFoldField(ctx)));
    }
}
