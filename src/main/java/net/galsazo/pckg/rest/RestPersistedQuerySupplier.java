/*
 * Reads persisted queries. Each one gets a source id derived from its typedId and the base URL,
 * loses its system fields, and has its tree node id replaced by a folder from the query tree.
 * getData returns a lazy Iterable over one fetch result. Every iterator() call builds a fresh
 * TransformingIterator with a new NodeIdToFolder fed by another readAllFolders call. The query
 * consumer uses readAllFolders for the reverse mapping.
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
import net.galsazo.pckg.processing.element.NodeIdToFolder;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;

public class RestPersistedQuerySupplier implements BasicSupplier {

    private final PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestPersistedQuerySupplier(PfxClient client) {
        pfxService = client.getCommonService();

        // Composes source id setup before removal of system fields; every iterator reuses this
        // function.
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        var fetch = pfxService.<ObjectNode> fetch("fetch/QUERY",
            e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch persisted queries.", e));
        return () -> new TransformingIterator<>(fetch.iterator(),
            transformObjectSetup.andThen(new NodeIdToFolder(readAllFolders())));
    }

    public Iterable<ObjectNode> readAllFolders() {
        // Requests the query tree with a maxDepth criterion of 20 and returns it row-chunked.
        return pfxService
            .<ObjectNode> fetch("treemanager.fetchtree/QUERYTREE",
                PfxCommonService.buildSimpleCriterion("maxDepth", "equals", "20"),
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get query tree!", e))
            .rowChunking();
    }
}
