/*
 * Reads all custom forms through the customform.fetch get call and passes them on lazily, with
 * each node transformed as it is read. Each node gets a source id from its typedId and the base
 * URL and has its system fields removed. Then its parent typed id and its custom form type id are
 * normalized through entity lookups on the source, the mirror of the Restify rewrites the consumer
 * applies.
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
import net.galsazo.pckg.rest.transform.NormalizeCustomFormTypeId;
import net.galsazo.pckg.rest.transform.NormalizeParentTypedId;

public class RestCustomFormSupplier implements BasicSupplier {
    private final PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestCustomFormSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // The request is made once per getData call, and every iterator of the returned Iterable
        // walks this same result.
        Iterable<ObjectNode> it = pfxService.get("customform.fetch",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch custom forms.", e));
        // The full transform chain, with new entity lookups, is built again on each iterator()
        // call. Its order is source id, system field removal, parent normalization, then form type
        // normalization.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup
                .andThen(new NormalizeParentTypedId(ctx, EntityLookup.forSupplier(ctx, pfxService)))
                .andThen(new NormalizeCustomFormTypeId(ctx, EntityLookup.forSupplier(ctx, pfxService))));
    }
}
