/*
 * Writes data marts to the service, importing new ones and updating changed ones. On the first
 * accept or delete call it fetches every existing mart sequentially, canonicalizes the fields of
 * each, and caches them by business key together with a normalize function. acceptData imports a
 * mart whose key is absent, or compares it with the cached mart and either marks it SKIP or sends
 * an update. A difference only in columnStore, when both sides read as the same text, also counts
 * as no change. deleteData removes the cached mart with the same key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.Compatibility_3_8;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.CanonicalizeFieldsRank;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformDataMart;

public class RestDataMartConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;
    /**
     * Null until init completes; the null check makes init run once.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    private Function<ObjectNode, ObjectNode> normalizeItemFunction = null;

    public RestDataMartConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init(ProcessingContext ctx) {
        if (existingItems == null) {
            // Filled locally and published only at the end, so a failed fetch leaves the field
            // null and the next call retries.
            final Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            final Iterable<ObjectNode> it = this.pfxService.fetch("datamart.getfcs/DM", e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch data marts!", e));
            for (ObjectNode item : it) {
                // On a duplicate key put keeps the later mart without a warning; the canonicalized
                // node returned by apply is what gets cached.
                existingItems.put(TransformDataMart.businessKey(item), CanonicalizeFieldsRank.INSTANCE.apply(item));
            }
            this.existingItems = existingItems;
            // Bound to the context and partition of the first call.
            this.normalizeItemFunction = TransformDataMart.normalizeItemFunction(ctx, pfxService.getPartition());
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        this.init(ctx);

        final ObjectNode existing = this.existingItems.get(TransformDataMart.businessKey(item));
        if (existing == null) {
            DataMartCollection.importCollection(this.pfxService, "DM", item,
                    e -> new ProcessingException(item, "Unable to import data mart", e));
        } else {
            this.updateItem(ctx, existing, item);
        }
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        Compatibility_3_8.PLASMA.accept(existing, item);
        // canonicalization changes item in place, so the original fields are saved to be put back
        // below.
        final JsonNode originalFields = item.path("fields").deepCopy();
        CanonicalizeFieldsRank.INSTANCE.apply(item);
        // Taken before normalizeItemFunction sees existing, so the update receives the stored
        // state whatever normalization does to it.
        final ObjectNode existingItemCopy = existing.deepCopy();

        // Only the fields named by TransformDataMart.getFields take part in the comparison.
        final List<String> diff = ObjectNodeEquivalence.INSTANCE
                .differentFields(normalizeItemFunction.apply(existing), item, TransformDataMart.getFields());
        // revert modified order back before update
        if (!originalFields.isMissingNode()) {
            item.set("fields", originalFields);
        }
        // A difference only in columnStore is ignored when both values read as the same text, with
        // missing read as "false"; for example, item false and existing missing both give "false",
        // so the item is skipped.
        if (diff.isEmpty() || (diff.size() == 1 && diff.contains("columnStore") &&
                item.path("columnStore").asText("false").equals(existing.path("columnStore").asText("false")))) {
            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
        } else {
            // The update is sent with the item's original field order and the copy of the stored
            // mart.
            DataMartCollection.updateCollection(this.pfxService, "DM", item, existingItemCopy,
                    e -> new ProcessingException(item, "Unable to update data mart", e));
        }
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        this.init(ctx);

        BusinessKey businessKey = TransformDataMart.businessKey(item);
        ObjectNode existing = this.existingItems.get(businessKey);
        // true only when a cached mart with this key was deleted; the cache still holds it
        // afterwards.
        if (existing != null) {
            this.pfxService.delete("datamart.deletefc/DM", existing, new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
                    "Unable to delete data mart: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
