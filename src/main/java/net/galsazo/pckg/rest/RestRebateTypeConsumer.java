/*
 * Keeps rebate types in the target system in line with incoming nodes, matched by business key.
 * init loads the current RBT items once into a map. acceptData then creates the item when its key
 * is missing and otherwise updates the existing one, and deleteData removes a matching item.
 * Fetched and incoming nodes both get their keys from TransformRebateType.businessKey.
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
import net.galsazo.pckg.transform.TransformRebateType;

/**
 * Consumer which write Rebate Type data into target system.
 *
 */
public class RestRebateTypeConsumer implements BasicConsumer, DeleteConsumer {
    protected PfxCommonService pfxService;
    /**
     * Snapshot of target items, loaded on first use and reused by every later call.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateTypeConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            // The map is filled locally and assigned only when complete, so a fetch that fails
            // part way leaves the field null and the next call retries.
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();

            Iterable<ObjectNode> it = pfxService.fetch("fetch/RBT",
                    e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch rebate types!", e));
            for(ObjectNode item : it) {
                // put overwrites, so when two fetched items share a key the last one read is kept.
                existingItems.put(TransformRebateType.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        ObjectNode existing = existingItems.get(TransformRebateType.businessKey(item));
        if(existing == null) {
            createItem(item);
        } else {
            updateItem(existing, item);
        }
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformRebateType.FIELDS_RBT);
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/RBT", item,
                e -> new ProcessingException(item, "Unable to create rebate type", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        // path yields a missing node for an absent typedId, so asText gives an empty string.
        String typedId = existing.path("typedId").asText();
        // The path id is the typedId before its first dot, e.g. "8.RBT" gives update/RBT/8.
        pfxService.update("update/RBT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update rebate type", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();

        // Returns false with no remote call when the key is not in the snapshot.
        BusinessKey businessKey = TransformRebateType.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/RBT", existing,
                    new MapAuthorizationFailure(
                            e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete rebate type: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
