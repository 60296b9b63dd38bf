/*
 * Writes data feeds to the service, importing new ones and updating changed ones. On the first
 * accept or delete call it fetches every existing feed once and keeps them in a map keyed by
 * business key, with canonicalized fields. It also builds the normalize function from the context
 * and partition of that first call. acceptData imports a feed whose key is absent, or compares it
 * with the cached feed and either marks it SKIP or sends an update. deleteData removes the cached
 * feed with the same key. The cache is never refreshed after these writes.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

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
import net.galsazo.pckg.transform.TransformDataCollectionBase;
import net.galsazo.pckg.transform.TransformDataFeed;

public class RestDataFeedConsumer implements BasicConsumer, DeleteConsumer {

    protected PfxCommonService pfxService;
    /**
     * Null until init first runs, and that null check is what makes init run only once.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    private Function<ObjectNode, ObjectNode> normalizeItemFunction = null;

    public RestDataFeedConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init(ProcessingContext ctx) {
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException if two fetched feeds share a business
            // key.
            existingItems = this.pfxService.fetch("datamart.getfcs/DMF", e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch data feeds!", e))
                    .fetchParallel()
                    .stream()
                    .collect(Collectors.toMap(TransformDataCollectionBase::businessKey, CanonicalizeFieldsRank.INSTANCE));
            // Bound to the context and partition of the first call; later calls reuse it.
            normalizeItemFunction = TransformDataFeed.normalizeItemFunction(ctx, pfxService.getPartition());
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        this.init(ctx);

        final ObjectNode existing = this.existingItems.get(TransformDataFeed.businessKey(item));
        if (existing == null) {
            DataMartCollection.importCollection(this.pfxService, "DMF", item,
                    e -> new ProcessingException(item, "Unable to import data feed", e));
        } else {
            this.updateItem(existing, item);
        }
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        Compatibility_3_8.PLASMA.accept(existing, item);
        // canonicalization works on item in place (its return value is ignored), so the original
        // fields are saved first and put back after the comparison.
        final JsonNode originalFields = item.path("fields").deepCopy();
        CanonicalizeFieldsRank.INSTANCE.apply(item);
        // Taken before existing is passed to normalizeItemFunction, so the update receives the
        // stored state whatever normalization does to the node.
        final ObjectNode existingItemCopy = existing.deepCopy();

        // Only the fields listed in FIELDS_DataFeed count, so a change elsewhere yields an empty
        // diff.
        final List<String> diff = ObjectNodeEquivalence.INSTANCE
                .differentFields(normalizeItemFunction.apply(existing), item, TransformDataFeed.FIELDS_DataFeed);
        // If item had no fields, the copy is a MissingNode and nothing is restored.
        if (!originalFields.isMissingNode()) {
            item.set("fields", originalFields);
        }
        // An empty diff means no remote call; the SKIP marker records that outcome on the item.
        if (diff.isEmpty()) {
            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
        } else {
            DataMartCollection.updateCollection(this.pfxService, "DMF", item, existingItemCopy,
                    e -> new ProcessingException(item, "Unable to update data feed", e));
        }
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        this.init(ctx);
        final BusinessKey businessKey = TransformDataFeed.businessKey(item);
        final ObjectNode existing = this.existingItems.get(businessKey);
        // true only when a cached feed with this key was deleted; an unknown key returns false
        // without a remote call.
        if (existing != null) {
            this.pfxService.delete("datamart.deletefc/DMF", existing, new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
                    "Unable to delete data feed: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
