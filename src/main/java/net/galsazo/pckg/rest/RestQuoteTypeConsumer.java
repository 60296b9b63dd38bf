/*
 * Writes quote types to the server. On first use it loads every existing quote type into a map
 * keyed by business key. After that, each incoming item is created when its key is missing or
 * diffed and updated against the stored copy. Deletion uses the same map, and default quote types
 * are neither created nor deleted. The map is filled once and is not changed by later adds or
 * deletes, so lookups reflect the server state at the first call.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformQuoteType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestQuoteTypeConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;

    public RestQuoteTypeConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    /**
     * Null until the first acceptData or deleteData call loads it.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    private void init() {
        if (this.existingItems == null) {
            // The map is built locally and assigned only after the loop completes. If the fetch or
            // iteration throws, the field stays null and the next call tries the load again.
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.fetch("fetch/QTT"
                    , e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch quote types!", e));
            for (ObjectNode item : it) {
                // Applies the same empty-unique-name fill that RestQuoteTypeSupplier applies to
                // its output, and does it before the key is taken.
                TransformQuoteType.setUniqueNameIfEmpty(item);
                existingItems.put(TransformQuoteType.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();
        ObjectNode existing = existingItems.get(TransformQuoteType.businessKey(item));
        if (existing == null) {
            createItem(item);
        } else {
            updateItem(ctx, existing, item);
        }
    }

    /**
     * Returns the changed FIELDS_QTT fields, or null when updateExistingOnDiff returns null.
     * uniqueName is removed from any non-null result, so it is never part of the update body.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        ObjectNode ret = ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformQuoteType.FIELDS_QTT);
        return Optional.ofNullable(ret).map(s -> s.remove(Collections.singleton("uniqueName"))).orElse(null);
    }

    private void createItem(ObjectNode item) {
        // Default quote types are rejected before any request is made, with an
        // UnsupportedOperationException as the cause.
        if (TransformQuoteType.isDefaultQuoteType(item)) {
            throw new ProcessingException(item,
                    "Unable to create quote type", new UnsupportedOperationException("Unable to create default quote type"));
        }
        pfxService.add("add/QTT",
                item,
                e -> new ProcessingException(item, "Unable to create quote type", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // Runs before the diff, so any change it makes to either node is seen by compareItems.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        String typedId = existing.path("typedId").asText();
        // The path takes the typedId part before the first dot. For example, "123.QTT" gives
        // "update/QTT/123". A typedId with no dot, or a missing one that reads as "", makes
        // indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        final String query = "update/QTT/" + typedId.substring(0, typedId.indexOf('.'));
        pfxService.update(query, existing, item, this::compareItems, e -> new ProcessingException(item, "Unable to update quote type", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();
        if (TransformQuoteType.isDefaultQuoteType(item)) {
            // default quote types are never deleted
            return false;
        }
        BusinessKey businessKey = TransformQuoteType.businessKey(item);
        final ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            // The stored server copy is sent, not the incoming item. The business key only appears
            // in the failure message.
            pfxService.delete("delete/QTT", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(
                            getClass().getSimpleName(), "Unable to delete quote type: " + businessKey, e)));
            // True means a delete was issued. False at the end means no stored item matched the
            // key.
            return true;
        }
        return false;
    }

}
