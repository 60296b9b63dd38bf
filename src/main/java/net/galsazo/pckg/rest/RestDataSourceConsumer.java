/*
 * Imports, updates and deletes data sources on the server, and keeps their data entitlements in
 * step. On first use it loads all existing data sources once, keyed by business key and
 * canonicalized, and builds a normalization function from the context and partition. Later calls
 * reuse that cache, which is never refreshed. New items are imported. Existing ones are compared
 * field by field and updated only when something differs; otherwise they are marked SKIP.
 * Entitlements of a source are matched by user group: known groups are updated, new ones added and
 * leftover ones deleted.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.Compatibility_3_8;
import net.galsazo.pckg.Compatibility_5_0;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.DataSourceConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.CanonicalizeFieldsRank;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.RestifySourceId;
import net.galsazo.pckg.transform.TransformDataSource;

public class RestDataSourceConsumer implements DataSourceConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
	/**
	 * Server data sources by business key. Null until the first acceptData or deleteData call, and
	 * not updated afterwards, so sources imported or deleted in this run are not reflected.
	 */
	private Map<BusinessKey, ObjectNode> existingItems = null;
    /**
     * Built in init together with existingItems. Used only in updateItem, to normalize the
     * existing side before comparison.
     */
    private Function<ObjectNode,ObjectNode> normalizeItemFunction = null;
    private final EntityLookup entityLookup;

    public RestDataSourceConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.entityLookup = new EntityLookup(pfxService);
    }

    private void init(ProcessingContext ctx) {
    	// Runs its body only once. Collectors.toMap throws IllegalStateException if two fetched
    	// sources share a business key.
    	if( this.existingItems == null) {
            existingItems = pfxService.fetch("datamart.getfcs/DMDS",
                            e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch data sources!", e))
                    .fetchParallel().stream()
                    .collect(Collectors.toMap(TransformDataSource::businessKey, CanonicalizeFieldsRank.INSTANCE));
            this.normalizeItemFunction = TransformDataSource.normalizeItemFunction(ctx, pfxService.getPartition());
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {

        init(ctx);

        // The lookup happens before RestifySourceId is applied to item, so the key is computed
        // from the item as received.
        ObjectNode existing = existingItems.get(TransformDataSource.businessKey(item));
        new RestifySourceId(ctx, entityLookup).apply(item);

        if (existing == null) {
            DataMartCollection.importCollection(pfxService, "DMDS", item,
                    e -> new ProcessingException(item, "Unable to import data source", e));
        } else {
           updateItem(existing, item);
        }
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        Compatibility_3_8.PLASMA.andThen(Compatibility_5_0.SYSTEM_FIELDS).accept(existing, item);

        // The original fields are saved before canonicalization so they can be put back
        // afterwards. The server then receives them as supplied, while the comparison uses the
        // canonical form.
        JsonNode originalFields = item.path("fields").deepCopy();

        // canonicalize fields and rank so they can be properly compared below
        CanonicalizeFieldsRank.INSTANCE.apply(item);

        // Works on a copy so that removing "dataEntitlements" leaves the shared
        // TransformDataSource.FIELDS_DataSource list untouched. Entitlements are kept out of this
        // comparison.
        var fieldsToCompare = new ArrayList<>(TransformDataSource.FIELDS_DataSource);
        fieldsToCompare.remove("dataEntitlements");

        // Copied before normalizeItemFunction runs on existing, so updateCollection receives the
        // cached item as it was, even if normalization alters its argument.
        ObjectNode existingItemCopy = existing.deepCopy();

        List<String> diff = ObjectNodeEquivalence.INSTANCE.differentFields(normalizeItemFunction.apply(existing), item, fieldsToCompare);

        // Fields are restored only if the item had them; an item without "fields" stays without.
        if( ! originalFields.isMissingNode()) {
            item.set("fields", originalFields);
        }

        // No request is sent when nothing differs; the SKIP marker records that outcome on the
        // item.
        if(diff.isEmpty()) {
            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
        } else {
            DataMartCollection.updateCollection(pfxService, "DMDS", item, existingItemCopy,
                    e -> new ProcessingException(item, "Unable to update data source", e));
        }
    }


    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {

        this.init(ctx);

        BusinessKey businessKey = TransformDataSource.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if(existing != null) {
            // Sends the cached server copy, not the incoming item. The cache entry is not removed,
            // so deleting the same key twice sends two requests.
            pfxService.delete("datamart.deletefc/DMDS", existing,
                            new MapAuthorizationFailure(
                                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete data source: " + businessKey, e)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Synchronizes entitlements by the text of "userGroup". Example: the server holds groups A and
     * B and the input has A and C; A is updated, C is added and B is deleted. Two existing
     * entitlements with the same group make toMap throw.
     */
    @Override
    public void processDataEntitlements(ProcessingContext ctx, ObjectNode item, Iterable<ObjectNode> dataEntitlements) {

        Map<String,ObjectNode> existingDataEntitlements = StreamSupport.stream(getDataEntitlements(ctx, item).spliterator(), false)
                .collect(Collectors.toMap(i -> i.get("userGroup").asText(), Function.identity()));

        for( ObjectNode dataEntitlement : dataEntitlements) {

            String groupName = dataEntitlement.get("userGroup").asText();

            if(existingDataEntitlements.containsKey(groupName)) {
                // Only the fields in TransformDataSource.DATA_ENTITLEMENT_FIELDS decide whether an
                // existing entitlement changes.
                pfxService.update("datamart.updateentitlements", existingDataEntitlements.get(groupName), dataEntitlement, (existingItem, newItem) ->
                                ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformDataSource.DATA_ENTITLEMENT_FIELDS),
                                new MapAuthorizationFailure(
                                        e -> new ProcessingException(getClass().getSimpleName(), "Unable to update data entitlements", e)));
            } else {
                pfxService.add("datamart.addentitlements", dataEntitlement,
                                new MapAuthorizationFailure(
                                        e -> new ProcessingException(getClass().getSimpleName(), "Unable to add data entitlements", e)));
            }

            // Removing each handled group leaves only groups absent from the input for the delete
            // pass. A second input entitlement with the same group is then added rather than
            // updated.
            existingDataEntitlements.remove(groupName);
        }

        existingDataEntitlements.forEach((k,v)->
                pfxService.delete("datamart.deleteentitlements", v,
                                new MapAuthorizationFailure(
                                        e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete data entitlements", e)))
        );


    }

    private Iterable<ObjectNode> getDataEntitlements(ProcessingContext ctx, ObjectNode item) {

        // Throws NullPointerException if the item has no "uniqueName".
        String name = item.get("uniqueName").asText();

        ObjectNode filter = ctx.objectMapper().createObjectNode().put("sourceName", name);

        // Filters server entitlements by the item's unique name as "sourceName" and reads them in
        // row chunks.
        return pfxService.fetch("datamart.fetchentitlements", filter,
                        new MapAuthorizationFailure(
                                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch data entitlements", e)))
                .rowChunking();
    }
}
