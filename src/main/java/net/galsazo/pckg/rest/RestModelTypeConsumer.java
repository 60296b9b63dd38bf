/*
 * Writes model types to the server, creating missing ones, updating existing ones, and deleting
 * them on request. Existing model types are fetched once, on first use, and indexed by the
 * business key from TransformContractTermType. Before writing, acceptData turns the structured
 * modelTypeDef into the string field modelTypeDefJson. Updates then compare only label,
 * modelTypeDefJson and modelNatureUN.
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
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformContractTermType;

public class RestModelTypeConsumer implements BasicConsumer, DeleteConsumer {
    protected PfxCommonService pfxService;

    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestModelTypeConsumer(final PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        // The map is built in a local variable and assigned only after the fetch completes, so a
        // fetch that fails partway leaves the field null and the next call tries again.
        if (this.existingItems == null) {
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.fetch("fetch/MT", e -> new ProcessingException(this.getClass().getSimpleName(), "Failed to fetch model types!", e));
            for (ObjectNode item : it) {
                // Duplicate business keys do not fail here; the item fetched later replaces the
                // earlier one.
                existingItems.put(TransformContractTermType.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        ObjectNode existing = existingItems.get(TransformContractTermType.businessKey(item));
        // modelTypeDefJson is sent as a string, so the structured modelTypeDef is serialized into it here
        if (item.get("modelTypeDef") == null || !item.get("modelTypeDef").isObject()) {
            item.set("modelTypeDef", item.objectNode()); // Set it to an empty JSON object
        }
        // For example, modelTypeDef {"a":1} becomes the string {"a":1} in modelTypeDefJson, and a
        // missing or non-object definition becomes {}. The incoming item is changed in place.
        item.put("modelTypeDefJson", item.get("modelTypeDef").toString());
        // Only the string form stays on the item, so the structured field is not sent.
        item.remove("modelTypeDef");

        if (existing == null) {
            createItem(item);
        } else {
            updateItem(existing, item);
        }
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, ImmutableList.of("label", "modelTypeDefJson", "modelNatureUN"));
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/MT", item, e -> new ProcessingException(item, "Unable to create model type", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        // Uses the part of the existing typedId before the first dot, so 7.MT gives update/MT/7. A
        // typedId without a dot makes substring throw.
        pfxService.update("update/MT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems, e -> new ProcessingException(item, "Unable to update model type", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();

        BusinessKey businessKey = TransformContractTermType.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/MT", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to delete mode type: " + businessKey, e)));
            // True means a delete request was issued; false means no loaded model type has this
            // business key.
            return true;
        }
        return false;
    }
}
