/*
 * Imports persisted queries: each incoming item is created or updated against a snapshot of
 * existing queries keyed by business key, and deletes remove existing ones by key. init fills that
 * snapshot and the folder-to-node-id mapping once, on the first acceptData or deleteData call.
 * Creates and deletes leave the map unchanged, so a second item with an already-created key is
 * created again. Each item's folder is turned into a QUERYTREE node id before it is written.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.FolderToNodeId;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformPersistedQuery;

public class RestPersistedQueryConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    /**
     * Null until init runs, and set at the same time as existingItems.
     */
    private FolderToNodeId folderTransformation;
    private final RestPersistedQuerySupplier supplier;

    /**
     * Null means not yet loaded; init checks only this field to decide whether to fetch.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestPersistedQueryConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        supplier = new RestPersistedQuerySupplier(client);
    }

    private void init() {
        if (existingItems == null) {
            // If two fetched queries map to the same business key, Collectors.toMap throws
            // IllegalStateException.
            existingItems = StreamSupport.stream(
                pfxService.<ObjectNode> fetch("fetch/QUERY",
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch persisted queries.", e))
                    .spliterator(), false).collect(Collectors.toMap(TransformPersistedQuery.DESCRIPTOR::businessKey, Function.identity()));
            // Receives the whole query tree and the QUERYTREE add-node endpoint.
            folderTransformation = new FolderToNodeId(supplier.readAllFolders(), pfxService,
                "treemanager.addtreenode/QUERYTREE");
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();
        // The key comes from the item before folder mapping, so any change the mapping makes does
        // not affect matching.
        ObjectNode existing = existingItems.get(TransformPersistedQuery.DESCRIPTOR.businessKey(item));
        ObjectNode itemWithUpdatedNodeId = folderTransformation.apply(item);

        if (existing == null) {
            createItem(itemWithUpdatedNodeId);
        } else {
            updateItem(existing, itemWithUpdatedNodeId);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/QUERY", item, e -> new ProcessingException(item, "Unable to create persisted query.", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        var typedId = existing.path("typedId").asText();
        // The update path takes the text before the first dot of typedId, e.g. "42.QUERY" gives
        // "update/QUERY/42". A missing typedId or one without a dot makes substring throw.
        pfxService.update("update/QUERY/" + typedId.substring(0, typedId.indexOf('.')), existing, item, this::compareItems,
            e -> new ProcessingException(item, "Unable to update persisted query.", e));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        // Compares on the query fields, with folder replaced by nodeId to match the converted
        // item; the copy keeps FIELDS_QUERY itself intact.
        ArrayList<String> fields = new ArrayList<String>(TransformPersistedQuery.FIELDS_QUERY);
        fields.remove("folder");
        fields.add("nodeId");
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, fields);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        var businessKey = TransformPersistedQuery.DESCRIPTOR.businessKey(obj);
        var existing = existingItems.get(businessKey);
        // Returns false without any call when the key is not in the snapshot.
        if (existing != null) {
            pfxService.delete("delete/QUERY", existing,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                    "Unable to delete persisted query: " + businessKey, e)));
            return true;
        }

        return false;
    }
}
