/*
 * Writes incoming rollups to the server: an item is created when no existing rollup has the same
 * business key, updated when one does, and deleted on request. The first acceptData or deleteData
 * call fetches all rollups once. It skips those whose owner starts with "DMSIM." and keys the rest
 * by TransformRollup.businessKey, and later calls look items up in that map. Before an update,
 * "draft" is stripped from both sides, and the request goes to the id taken from the existing
 * rollup's typedId.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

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
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformRollup;

public class RestRollupConsumer implements BasicConsumer, DeleteConsumer {

    /**
     * Shared by every instance and applied to both the existing and the incoming rollup before
     * each update, so "draft" takes no part in the update.
     */
    private static final RemoveFields MODIFIER = new RemoveFields(ImmutableList.of("draft"));

    protected PfxCommonService pfxService;
    /**
     * Null until the first init call. After that it holds the fetched rollups by business key, and
     * the map itself is not changed by the creates, updates or deletes in this class.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestRollupConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            // Filled as a local map and assigned to the field only after the loop, so a failure
            // during the fetch or iteration leaves the field null and the next call fetches again.
            // A later rollup with the same business key replaces an earlier one.
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.fetch("datamart.getrollups", e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch rollups!", e));

            for (ObjectNode item : it) {
                // rollups owned by a simulation belong to SimulationPA
                if (!item.path("owner").asText("").startsWith("DMSIM."))
                    existingItems.put(TransformRollup.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        ObjectNode existing = existingItems.get(TransformRollup.businessKey(item));

        if (existing == null) {
            createItem(item);
        } else {
            updateItem(existing, item);
        }
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformRollup.FIELDS_ROLLUP);
    }


    private void createItem(ObjectNode item) {
        pfxService.add("add/DMR", item, e -> new ProcessingException(item, "Unable to create rollup", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();

        MODIFIER.apply(existing);
        MODIFIER.apply(item);

        // The id is the part of typedId before the first '.', so "42.DMR" gives "update/DMR/42". A
        // typedId without a '.', or a missing one read as "", makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        pfxService.update("update/DMR/" + typedId.substring(0, typedId.indexOf('.')),
                existing, item, this::compareItems, e -> new ProcessingException(item, "Unable to update rollup", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();

        BusinessKey businessKey = TransformRollup.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);

        // Returns true once the delete call has been made for a matching rollup. Returns false
        // when no kept rollup has this key, which includes rollups owned by a simulation, since
        // init skipped them.
        if (existing != null) {
            pfxService.delete("delete/DMR", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete rollup: " + businessKey, e)));
            return true;
        }
        return false;
    }

}
