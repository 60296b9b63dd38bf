/*
 * Writes rebate agreement templates to the server. On first use it loads all existing templates
 * into a map keyed by business key. After that, each incoming item is created when its key is
 * missing, or diffed on FIELDS_RAT and updated against the stored copy. Deletion looks up the same
 * map and deletes the stored copy. The map is loaded once and never changed afterwards, so a
 * deleted or newly added key still reads as it did at load time.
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
import net.galsazo.pckg.transform.TransformRebateAgreementTemplate;

public class RestRebateAgreementTemplateConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;

    public RestRebateAgreementTemplateConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    /**
     * Null until first use. It is assigned only after the whole fetch loop succeeds, so a failed
     * load is retried on the next call.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    private void init() {
        if (this.existingItems == null) {
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            // Unlike the quote type classes, this entity uses dotted endpoint names for fetch,
            // add, update and delete.
            Iterable<ObjectNode> it = pfxService.fetch("rebateagreementtemplate.fetch"
                    , e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch rebate agreement templates!", e));
            for (ObjectNode item : it) {
                existingItems.put(TransformRebateAgreementTemplate.businessKey(item), item);
            }
            this.existingItems = existingItems;
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();
        ObjectNode existing = existingItems.get(TransformRebateAgreementTemplate.businessKey(item));
        if (existing == null) {
            createItem(item);
        } else {
            updateItem(existing, item);
        }
    }

    /**
     * Returns whatever updateExistingOnDiff yields for the FIELDS_RAT fields. Unlike quote types,
     * no field is removed from the result.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformRebateAgreementTemplate.FIELDS_RAT);
    }
    
    private void createItem(ObjectNode item) {
        pfxService.add("rebateagreementtemplate.add",
                item,
                e -> new ProcessingException(item, "Unable to create rebate agreement template", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        // The endpoint is fixed, with no id appended to the path, and the stored copy is passed as
        // the existing value for the diff.
        pfxService.update("rebateagreementtemplate.update", existing, item, this::compareItems, e -> new ProcessingException(item, "Unable to update rebate agreement template", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();
        BusinessKey businessKey = TransformRebateAgreementTemplate.businessKey(item);
        final ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            // Deletes the stored server copy rather than the incoming item. Failures go through
            // MapAuthorizationFailure before this ProcessingException is built.
            pfxService.delete("rebateagreementtemplate.delete", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(
                            getClass().getSimpleName(), "Unable to delete rebate agreement template: " + businessKey, e)));
            // True only when the key matched a stored template and the delete call returned. The
            // map entry is not removed, so repeating the call for the same key issues another
            // delete.
            return true;
        }
        return false;
    }

}
