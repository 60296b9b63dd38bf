/*
 * Sends contract header types to the server, creating, updating or deleting each one depending on
 * whether an item with the same business key already exists there. The first call to acceptData or
 * deleteData loads the existing items from fetch/CTHT into a map keyed by
 * TransformContractHeaderType.DESCRIPTOR's business key. Later calls reuse that map and never
 * refresh it, so an item created during this run is not found in it afterwards. Updates hand both
 * the existing and the incoming node to the update endpoint, together with a comparator that
 * decides what has changed.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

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
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformContractHeaderType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestContractHeaderTypeConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;
    /**
     * Null until init runs, then holds every fetched item by business key for the rest of this
     * consumer's life.
     */
    private Map<BusinessKey, ObjectNode> existingItems;

    public RestContractHeaderTypeConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException if two fetched items share a business
            // key, and in that case the field stays null.
            existingItems = StreamSupport.stream(
                            pfxService.fetch("fetch/CTHT",
                                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch contract header types", e)).spliterator(), false)
                    .collect(Collectors.toMap(TransformContractHeaderType.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();
        ObjectNode existing = existingItems.get(TransformContractHeaderType.DESCRIPTOR.businessKey(obj));
        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/CTHT", item,
                e -> new ProcessingException(item, "Unable to create contract header type.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // The id in the URL is the part of typedId before the first dot, so "42.CTHT" becomes
        // "update/CTHT/42". A typedId with no dot makes substring throw.
        String typedId = existing.path("typedId").asText();
        // uniqueName is dropped from both nodes before comparison, so a difference in it cannot
        // count as a change. This alters the cached existing node and the caller's item in place.
        existing.remove("uniqueName");
        item.remove("uniqueName");
        // This runs before the update so that the comparator sees both nodes after the user group
        // adjustment for this context.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        pfxService.update("update/CTHT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item,"Unable to update contract header type.", e));
    }

    /**
     * This is used as the update comparator, and only the FIELDS_CTHT fields are compared.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformContractHeaderType.FIELDS_CTHT);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        BusinessKey businessKey = TransformContractHeaderType.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/CTHT", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete contract header type: "+businessKey, e)));
            return true;
        } else {
            return false;
        }
    }

}
