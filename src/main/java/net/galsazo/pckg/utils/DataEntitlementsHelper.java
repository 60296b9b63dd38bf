/*
 * Keeps an item's data entitlements in step with the ones a remote service stores for it under the
 * item's uniqueName. addDataEntitlements copies the stored entries, after RemoveFields.SYSTEM,
 * into the item's "dataEntitlements" array. processDataEntitlements goes the other way, pushing
 * that array back as updates, adds and deletes. Both go through getDataEntitlements, and every
 * call turns an authorization failure into a ProcessingException.
 */
package net.galsazo.pckg.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformDataSource;

public class DataEntitlementsHelper {
    private final PfxCommonService pfxService;

    public DataEntitlementsHelper(PfxCommonService pfxService) {
        this.pfxService = pfxService;
    }

    /**
     * Appends to whatever the array already holds; withArray creates "dataEntitlements" on first
     * use.
     */
    public ObjectNode addDataEntitlements(ProcessingContext ctx, ObjectNode item) {
        Iterable<ObjectNode> dataEntitlements = getDataEntitlements(ctx, item);
        for (ObjectNode dataEntitlement : dataEntitlements) {
            dataEntitlement = RemoveFields.SYSTEM.apply(dataEntitlement);
            item.withArray("dataEntitlements").add(dataEntitlement);
        }
        return item;
    }

    /**
     * Matches entries by userGroup: if the service holds A and B and the item lists A and C, A is
     * updated, C is added and B is deleted.
     */
    public void processDataEntitlements(ProcessingContext ctx, ObjectNode item) {
        Map<String, ObjectNode> existingDataEntitlements = getExistingDataEntitlementsMap(ctx, item);

        for (JsonNode dataEntitlement : item.withArray("dataEntitlements")) {
            // Each entry must carry userGroup, otherwise get returns null and asText fails.
            String groupName = dataEntitlement.get("userGroup").asText();
            if (existingDataEntitlements.containsKey(groupName)) {
                // Existing entitlement, update it
                pfxService.update("datamart.updateentitlements",
                        existingDataEntitlements.get(groupName),
                        ((ObjectNode) dataEntitlement),
                        (existingItem, newItem) -> ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem,
                                newItem, TransformDataSource.DATA_ENTITLEMENT_FIELDS),
                        new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                                "Unable to update data entitlements", e)));
            } else {
                // New entitlement, add it
                pfxService.add("datamart.addentitlements", ((ObjectNode) dataEntitlement),
                        new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                                "Unable to add data entitlements", e)));
            }
            // Mark this group as handled
            existingDataEntitlements.remove(groupName);
        }
        // Delete remaining entitlements as they are not present in the item
        existingDataEntitlements.forEach((k, v) -> pfxService.delete("datamart.deleteentitlements", v,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                        "Unable to delete data entitlements", e))));
    }

    /**
     * Collectors.toMap throws IllegalStateException if two stored entries share a userGroup.
     */
    private Map<String, ObjectNode> getExistingDataEntitlementsMap(ProcessingContext ctx, ObjectNode item) {
        return StreamSupport.stream(getDataEntitlements(ctx, item).spliterator(), false)
                .collect(Collectors.toMap(i -> i.get("userGroup").asText(), Function.identity()));
    }

    private Iterable<ObjectNode> getDataEntitlements(ProcessingContext ctx, ObjectNode item) {
        String name = item.get("uniqueName").asText();
        // The fetch filter is a single sourceName field set to the item's uniqueName, so the item
        // must have uniqueName.
        ObjectNode filter = ctx.objectMapper().createObjectNode().put("sourceName", name);
        return pfxService.fetch(
                "datamart.fetchentitlements", filter,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                        "Unable to fetch data entitlements", e))
        ).rowChunking();
    }
}
