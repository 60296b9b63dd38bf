/*
 * Creates, updates and deletes user groups by matching incoming items to existing groups through
 * the TransformGroup business key. Existing groups are fetched once, on the first call, and
 * cached. acceptData adds items that have no match and sends updates for matched ones, using
 * compareItems to decide what the update sends. deleteData deletes only groups found in the cache.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformGroup;

public class RestUserGroupConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;

    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestUserGroupConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }


    private void init() {
        if (existingItems == null) {
            // Built in a local map and published only after the loop, so a failed fetch leaves the
            // field null and the next call tries again; groups with the same business key keep the
            // last one fetched.
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.fetch("fetch/UG",
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch user groups!", e));
            for (ObjectNode item : it) {
                existingItems.put(TransformGroup.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        ObjectNode existing = existingItems.get(TransformGroup.businessKey(item));
        if (existing == null) {
            createItem(item);
        } else {
            updateItem(existing, item);
        }


    }

    /**
     * Returns null when none of TransformGroup.FIELDS differ. Otherwise it builds a fresh node
     * holding the stored typedId plus every field in FIELDS taken from the new item, not just the
     * changed ones.
     */
    private ObjectNode compareItems(ObjectNode oldItem, ObjectNode newItem) {
        List<String> diff = ObjectNodeEquivalence.INSTANCE.differentFields(oldItem, newItem, TransformGroup.FIELDS);
        if (diff.isEmpty()) {
            return null;
        } else {
            ObjectNode retVal = newItem.objectNode();
            ProcessingMarkers.copyField(oldItem, retVal, "typedId");
            TransformGroup.FIELDS.forEach(name -> retVal.set(name, newItem.get(name)));
            return retVal;
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/UG", item, e -> new ProcessingException(item, "Unable to create user group", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        // The path uses the typedId up to its first dot, e.g. "45.UG" gives "update/UG/45".
        pfxService.update("update/UG/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems, e -> new ProcessingException(item, "Unable to update user group", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();
        BusinessKey businessKey = TransformGroup.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            // Deletion sends the whole cached group node to accountmanager.deletegroup instead of
            // putting an id in the path.
            pfxService.delete("accountmanager.deletegroup", existing, new MapAuthorizationFailure(
                    e -> new ProcessingException(getClass().getSimpleName(),
                            "Unable to delete user group: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
