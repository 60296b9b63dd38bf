/*
 * Imports persisted portlets: each incoming item is created or updated against a snapshot of
 * existing portlets keyed by business key, and deletes remove existing ones by key. init loads the
 * snapshot and the folder-to-node-id mapping on the first acceptData or deleteData call and reuses
 * them afterwards. Neither create nor delete changes the map, so it reflects only what existed at
 * the first call. Before create or update, the item's folder is resolved to a node id using the
 * portlet tree that the companion supplier reads.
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
import net.galsazo.pckg.transform.TransformPersistedPortlet;

public class RestPersistedPortletConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    /**
     * Assigned in init together with existingItems, so it is null until the first acceptData or
     * deleteData call.
     */
    private FolderToNodeId folderTransformation;
    @SuppressWarnings("FieldCanBeLocal")
    private final RestPersistedPortletSupplier supplier;

    /**
     * Acts as the load-once flag for init: null means nothing has been fetched yet.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestPersistedPortletConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        supplier = new RestPersistedPortletSupplier(client);
    }

    private void init() {
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException if two fetched portlets share a
            // business key.
            existingItems = StreamSupport.stream(pfxService.<ObjectNode>fetch("fetch/PORT",
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch persisted portlets.", e))
                .spliterator(), false).collect(Collectors.toMap(TransformPersistedPortlet.DESCRIPTOR::businessKey, Function.identity()));
            // Built from the full portlet tree plus the PORTLETTREE add-node endpoint, which it
            // receives for its own use.
            folderTransformation = new FolderToNodeId(supplier.readAllFolders(), pfxService,
                "treemanager.addtreenode/PORTLETTREE");
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();
        // The lookup uses the key of the item as received, before its folder is mapped to a node
        // id.
        ObjectNode existing = existingItems.get(TransformPersistedPortlet.DESCRIPTOR.businessKey(item));
        ObjectNode itemWithUpdatedNodeId = folderTransformation.apply(item);

        if (existing == null) {
            createItem(itemWithUpdatedNodeId);
        } else {
            updateItem(existing, itemWithUpdatedNodeId);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/PORT", item, e -> new ProcessingException(item, "Unable to create persisted portlet.", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        var typedId = existing.path("typedId").asText();
        // The numeric part of typedId before the first dot goes into the path, e.g. "123.PORT"
        // gives "update/PORT/123". A typedId without a dot, or a missing one (which reads as ""),
        // makes substring throw StringIndexOutOfBoundsException.
        pfxService.update("update/PORT/" + typedId.substring(0, typedId.indexOf('.')), existing, item, this::compareItems,
                e -> new ProcessingException(item, "Unable to update persisted portlet.", e));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        // The comparison uses the portlet fields with folder swapped for nodeId, because the
        // incoming item now carries nodeId; working on a copy leaves FIELDS_PORT untouched.
        ArrayList<String> fields = new ArrayList<String>(TransformPersistedPortlet.FIELDS_PORT);
        fields.remove("folder");
        fields.add("nodeId");
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, fields);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        var businessKey = TransformPersistedPortlet.DESCRIPTOR.businessKey(obj);
        var existing = existingItems.get(businessKey);
        // Returns true only when the key matched a portlet in the snapshot and the delete was
        // issued; the exception factory is wrapped in MapAuthorizationFailure.
        if (existing != null) {
            pfxService.delete("delete/PORT", existing,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                    "Unable to delete persisted portlet: " + businessKey, e)));
            return true;
        }

        return false;
    }
}
