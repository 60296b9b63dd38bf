/*
 * Writes incoming saved charts to the server, creating, updating or deleting them by
 * TransformTypeBase business key against a map of all charts fetched on first use. Before a create
 * or update, FolderToNodeId maps the item's folder to a node id; it is given the folder tree and
 * the "treemanager.addtreenode/SCT" path. The "folder" field is then dropped. The chartDefinition
 * and externalChartDefinition fields go through restify before they are sent, and through
 * inverseRestify on the existing side when the two charts are compared.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.FolderToNodeId;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformSavedChart;
import net.galsazo.pckg.transform.TransformTypeBase;

public class RestSavedChartConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;

    private Map<BusinessKey, ObjectNode> existingItems = null;
    /**
     * Null until the first init call that is not for a delete. That same call also sets restify
     * and inverseRestify, so all three are set together.
     */
    private FolderToNodeId folderTransformation;
    private Function<ObjectNode, ObjectNode> restify = null;
    private Function<ObjectNode, ObjectNode> inverseRestify = null;

    public RestSavedChartConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init(ProcessingContext ctx) {
        init(ctx, false);
    }

    /**
     * The fetch runs only on the first call. Folder mapping and folding are set up on the first
     * call that comes without forDelete. A delete needs only the existing items.
     */
    private void init(ProcessingContext ctx, boolean forDelete) {
        if (this.existingItems == null) {
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.fetch("fetch/SC",
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch saved chart", e));

            for (ObjectNode item : it) {
                existingItems.put(TransformTypeBase.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }

        // This runs even when existingItems was already filled, so a consumer first used for
        // deletes still gets its folder setup on its first acceptData. The supplier is built on
        // the same service so that its package-private folder read can be reused.
        if (!forDelete && folderTransformation == null) {
            RestSavedChartSupplier supplier = new RestSavedChartSupplier(pfxService);
            folderTransformation = new FolderToNodeId(supplier.readAllFolders(), pfxService, "treemanager.addtreenode/SCT");
            restify = new FoldField(ctx, "chartDefinition").andThen(new FoldField(ctx, "externalChartDefinition"));
            inverseRestify = new UnfoldField(ctx, "chartDefinition").andThen(new  UnfoldField(ctx, "externalChartDefinition"));
        }
    }


    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);

        // The lookup key comes from the item as received, before the folder mapping and before
        // "folder" is removed.
        ObjectNode existing = existingItems.get(TransformTypeBase.businessKey(item));
        final ObjectNode itemWithUpdatedNodeId = folderTransformation.apply(item);
        itemWithUpdatedNodeId.remove("folder");

        if (existing == null) {
            createItem(itemWithUpdatedNodeId);
        } else {
            updateItem(existing, itemWithUpdatedNodeId);
        }
    }

    private void createItem(ObjectNode item) {
        var foldedItem = restify.apply(item);
        pfxService.add("add/SC", foldedItem, e -> new ProcessingException(item, "Unable to create saved chart", e));
    }

    /**
     * The new item is passed as it is; only the result of compareItems goes through restify. The
     * id is the part of typedId before the first '.', which must be present or substring throws.
     */
    private void updateItem(ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        pfxService.update("update/SC/" + typedId.substring(0, typedId.indexOf('.')),
                existing, item, this::compareItems, e -> new ProcessingException(item, "Unable to update saved chart", e));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        // The cached existing chart goes through inverseRestify so that both sides have the same
        // form for the comparison over FIELDS_REST_SC. The merged result then goes through restify
        // again.
        ObjectNode unfoldedExistingItem = inverseRestify.apply(existingItem);
        return restify.apply(ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(unfoldedExistingItem, newItem, TransformSavedChart.FIELDS_REST_SC));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        // forDelete skips the folder tree read and the restify setup, which a delete does not use.
        init(ctx, true);

        BusinessKey businessKey = TransformTypeBase.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);

        // Returns true after issuing the delete for a matching chart, and false when no fetched
        // chart has this key.
        if (existing != null) {
            pfxService.delete("delete/SC", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete saved chart: " + businessKey, e)));
            return true;
        }
        return false;
    }

}
