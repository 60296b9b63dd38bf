/*
 * Reads all saved charts for export. It first reads the folder tree from fetch/SCT into a
 * NodeIdToFolder, then fetches fetch/SC. Each chart passes through a chain that sets the source id
 * from typedId and the base URL, applies the folder mapping, and runs UnfoldField on
 * chartDefinition and externalChartDefinition. The chain then drops nodeId and the common system
 * fields. RestSavedChartConsumer builds one of these on its own service only to call
 * readAllFolders.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.NodeIdToFolder;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;

public class RestSavedChartSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;

    public RestSavedChartSupplier(PfxClient client) {
        pfxService = client.getCommonService();
    }

    public RestSavedChartSupplier(PfxCommonService pfxService){
        this.pfxService = pfxService;
    }

    private NodeIdToFolder transformFolder = null;

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        try {
            // A SecurityException raised during the tree read is reported to ctx with its cause,
            // and the call ends with an empty list, so the charts themselves are not fetched.
            transformFolder = new NodeIdToFolder(readAllFolders(new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Failed to get lookup table tree!", e))));
        } catch (SecurityException e) {
            ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch saved chart tree!", e.getCause());
            return Collections.emptyList();
        }


        Iterable<ObjectNode> it = pfxService.fetch("fetch/SC",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch saved chart", e));

        // The chain is built anew on each iterator() call and reads the transformFolder field at
        // that moment, so it uses the folder map from the latest getData call on this instance.
        return () -> new TransformingIterator<>(it.iterator(), SetupSourceId.fromTypedId(pfxService.getBaseUrl())
                .andThen(transformFolder)
                .andThen(new UnfoldField(ctx, "chartDefinition", "externalChartDefinition"))
                .andThen(RemoveFields.of("nodeId"))
                .andThen(RemoveFields.COMMON_SYSTEM));
    }

    /**
     * Uses a plain ProcessingException mapper, without the MapAuthorizationFailure wrapper that
     * getData adds.
     */
    Iterable<ObjectNode> readAllFolders(){
        return readAllFolders(e -> new ProcessingException(getClass().getSimpleName(), "Failed to get lookup table tree!", e));
    }

    private Iterable<ObjectNode> readAllFolders(Function<Exception, RuntimeException> exceptionMapper) {
        return pfxService.fetch("fetch/SCT", exceptionMapper);
    }

}
