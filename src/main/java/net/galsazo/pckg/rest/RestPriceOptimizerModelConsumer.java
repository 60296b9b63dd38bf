/*
 * Imports price optimizer models into the DMM data mart collection and deletes them. On first use,
 * existing models are fetched from fetch/DMM into a map keyed by business key. acceptData converts
 * each incoming model with restifyCalculationConfig, imports it and refetches the map when its key
 * is unknown, then compares the stored model with the incoming one to send an update or mark the
 * item as skipped. deleteData removes a model found in the map through datamart.deletefc/DMM.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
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
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.RestifyConfiguration;
import net.galsazo.pckg.transform.TransformPriceOptimizerModel;
import net.galsazo.pckg.transform.TransformTypeBase;

public class RestPriceOptimizerModelConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;

    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestPriceOptimizerModelConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void updateExistingItems() {
        // A new map is filled and assigned only at the end, so existingItems never holds a
        // half-filled map; a repeated key keeps the last item fetched.
        Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
        Iterable<ObjectNode> it = pfxService.fetch("fetch/DMM",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch PO Models!", e));
        for (ObjectNode item : it) {
            existingItems.put(TransformTypeBase.businessKey(item), item);
        }
        this.existingItems = existingItems;
    }

    private void init() {
        if (existingItems == null) {
            updateExistingItems();
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        ObjectNode existing = existingItems.get(TransformPriceOptimizerModel.businessKey(item));

        // Applied after the lookup, so the key is taken from the incoming form; the converted item
        // is what gets imported or compared.
        RestifyConfiguration.restifyCalculationConfig(EntityLookup.forConsumer(ctx, pfxService), ctx, TransformPriceOptimizerModel.DESCRIPTOR)
                .apply(item);

        if (existing == null) {
            DataMartCollection.importCollection(pfxService, "DMM", item,
                    e -> new ProcessingException(item, "Unable to import PO Models", e));

            // A full refetch follows each import so the stored node of the new model, as returned
            // by fetch/DMM, is available for updateItem.
            updateExistingItems();

            existing = existingItems.get(TransformPriceOptimizerModel.businessKey(item));
        }
        // Runs for new models too, so a model that was just imported gets an update only if its
        // stored copy differs in the compared fields.
        updateItem(existing, item);
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        ObjectNode changedData = compareItems(existing, item);
        JsonNode processField = item.path("__PROC");
        // Null or empty changedData means no compared field differs; then only items carrying a
        // __PROC field get the SKIP action, and others are left unmarked.
        if (changedData != null && !changedData.isEmpty()) {
            DataMartCollection.updateCollection(pfxService, "DMM", item, existing,
                    e -> new ProcessingException(item, "Unable to import PO Models", e));
        } else if (!processField.isMissingNode()) {
            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
        }
    }

    private ObjectNode compareItems(ObjectNode existing, ObjectNode item) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existing, item,
                TransformPriceOptimizerModel.FIELDS_POModel);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();
        BusinessKey businessKey = TransformPriceOptimizerModel.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("datamart.deletefc/DMM", existing, new MapAuthorizationFailure(
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete PO Models: " + businessKey, e))
            );
            return true;
        }
        return false;
    }

}
