/*
 * Sends contract term types to the server, creating an item when no existing one shares its
 * TransformContractTermType business key, updating it when one does, and deleting on request.
 * Existing items are loaded once, on the first acceptData or deleteData call, from fetch/CTT. They
 * are cached for the consumer's lifetime without being refreshed. Updates pass the existing and
 * incoming nodes to the update endpoint with compareItems as the comparator, limited to
 * FIELDS_CTT.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformContractTermType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestContractTermTypeConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;
    /**
     * Stays null until init completes, which makes init run its fetch exactly once after a
     * success.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestContractTermTypeConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init() {
        if (this.existingItems == null) {
            // The map is filled in a local and assigned only at the end, so a failure while
            // iterating leaves the field null and the next call fetches again. On a duplicate
            // business key, put keeps the last item seen.
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.fetch("fetch/CTT",
                    e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch contract term types!", e));
            for (ObjectNode item : it) {
                existingItems.put(TransformContractTermType.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();
        ObjectNode existing = existingItems.get(TransformContractTermType.businessKey(item));
        if (existing == null) {
            createItem(item);
        } else {
            updateItem(ctx, existing, item);
        }
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformContractTermType.FIELDS_CTT);
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/CTT", item,
                e -> new ProcessingException(item,"Unable to create contract term type", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // The id in the URL is the part of typedId before the first dot, so "7.CTT" becomes
        // "update/CTT/7". A typedId with no dot makes substring throw.
        String typedId = existing.path("typedId").asText();
        // This adjusts the user group fields on both nodes before comparison. Unlike the header
        // type consumer, uniqueName is left in place here.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        pfxService.update("update/CTT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item,"Unable to update contract term type", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();
        BusinessKey businessKey = TransformContractTermType.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/CTT", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete contract term type: "+businessKey, e)));
            return true;
        } else {
            return false;
        }
    }
}
