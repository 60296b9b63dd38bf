/*
 * Keeps configuration wizards on the server in step with incoming objects. The first acceptData or
 * deleteData call fetches every existing wizard once and indexes it by business key, and later
 * calls read only that index. An object whose key is not indexed is added. An object whose key is
 * indexed is sent as an update against the stored copy, and a delete removes the indexed match.
 * Items added or deleted here are not written back into the index.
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
import net.galsazo.pckg.transform.TransformConfigurationWizard;
import net.galsazo.pckg.transform.TransformTypeBase;

/** Creates, updates and deletes configuration wizards through the REST endpoints. */
public class RestConfigurationWizardConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;

    /**
     * Stays null until init has run; a non-null map means the fetch of existing wizards has
     * completed.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestConfigurationWizardConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            // The map is filled locally and assigned to the field only afterwards, so a fetch that
            // throws leaves the field null and the next call fetches again instead of using a
            // partial index.
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            pfxService.fetch(
                            "fetch/CW",
                            e -> new ProcessingException(
                                    this.getClass().getSimpleName(), "Unable to fetch configuration wizards!", e))
                    .forEach(item -> existingItems.put(TransformConfigurationWizard.businessKey(item), item));
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();
        // The lookup uses the same TransformConfigurationWizard key that init used to index the
        // fetched items, so the two must stay in agreement.
        ObjectNode existing = existingItems.get(TransformConfigurationWizard.businessKey(obj));
        if (existing == null) createItem(obj);
        else updateItem(existing, obj);
    }

    private void createItem(ObjectNode item) {
        pfxService.add(
                "add/CW",
                item,
                e -> new ProcessingException(item, "Unable to create configuration wizard type", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        // For a typedId such as "12.CW" the path becomes update/CW/12. A typedId with no dot makes
        // indexOf return -1, and substring then throws.
        String typedId = existing.path("typedId").asText();
        pfxService.update(
                "update/CW/" + typedId.substring(0, typedId.indexOf('.')),
                existing,
                item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update configuration wizard type", e));
    }

    /**
     * Passed to update as the comparison callback; the equivalence helper compares the existing
     * and new objects over the FIELDS_CW fields only.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(
                existingItem, newItem, TransformConfigurationWizard.FIELDS_CW);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        // This key comes from TransformTypeBase, so a delete finds an entry only when it equals
        // the key TransformConfigurationWizard produced for the fetched item in init.
        BusinessKey businessKey = TransformTypeBase.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete(
                    "delete/CW",
                    existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(
                            this.getClass().getSimpleName(),
                            "Unable to delete configuration wizard: " + businessKey,
                            e)));
            // true means a stored wizard matched and its delete was issued; false means no indexed
            // wizard had this key and nothing was sent.
            return true;
        }
        return false;
    }
}
