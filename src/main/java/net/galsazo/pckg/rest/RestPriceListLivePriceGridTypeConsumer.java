/*
 * Writes price list and live price grid types to partitions older than 14.0, creating, updating or
 * deleting them through the PLPGTT endpoints. On first use, init loads every existing item from
 * fetch/PLPGTT into a map keyed by business key. acceptData and deleteData look incoming objects
 * up in that map to choose between add and update, or to find the node to delete. Before an object
 * is sent, RestifyPreferences and FoldField on contextualActions convert it.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.RestifyPreferences;
import net.galsazo.pckg.transform.TransformPriceListLivePriceGridType;
import net.galsazo.pckg.utils.DeploymentUtils;
import net.galsazo.pckg.utils.VersionUtils;

public class RestPriceListLivePriceGridTypeConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    /**
     * Filled lazily by init and kept for the life of the instance; create and delete calls leave
     * it unchanged.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;


    public RestPriceListLivePriceGridTypeConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }


    private void init() {
        String partitionVersion = pfxService.getPartitionVersion();
        // This check comes before the cache test, so the partition version is read again on every
        // acceptData and deleteData call.
        if (VersionUtils.isSameOrNewer(partitionVersion, "14.0")) {
            throw new ProcessingException(getClass().getSimpleName(),
                    "Not supported in this version of partition, use PriceGridType or PriceListType instead.", null);
        }
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException if two fetched items share a business
            // key.
            existingItems = StreamSupport.stream(
                    pfxService.fetch("fetch/PLPGTT",
                            e -> new ProcessingException(getClass().getSimpleName(),
                                    "Unable to fetch price list and live price grids.", e))
                            .spliterator(), false)
                    .collect(Collectors.toMap(TransformPriceListLivePriceGridType.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();
        // The lookup runs before the transforms below change obj, so the key comes from the
        // incoming form of the object.
        ObjectNode existing = existingItems.get(TransformPriceListLivePriceGridType.DESCRIPTOR.businessKey(obj));
        new RestifyPreferences(ctx, EntityLookup.forConsumer(ctx, pfxService))
                .andThen(new FoldField(ctx, "contextualActions")).apply(obj);
        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/PLPGTT", item, e -> new ProcessingException(item, "Unable to create price list or live price grid.",
                e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        // uniqueName is dropped from both nodes so it plays no part in the comparison or the
        // update; existing is the cached node, so the removal also persists in existingItems.
        existing.remove("uniqueName");
        item.remove("uniqueName");
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        // Only the typedId text before the first dot goes into the path, e.g. a typedId of 7.X
        // gives update/PLPGTT/7; a typedId without a dot makes indexOf return -1 and substring
        // throw.
        pfxService.update("update/PLPGTT/" + typedId.substring(0, typedId.indexOf('.')), existing,
                item, this::compareItems,
                e -> new ProcessingException(item, "Unable to update price list or live price grid.", e));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        // Only FIELDS_PLPGTT are compared; the returned node is what pfxService.update receives
        // from this callback.
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem,
                TransformPriceListLivePriceGridType.FIELDS_PLPGTT);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        BusinessKey businessKey = TransformPriceListLivePriceGridType.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        // Gives true only when the key was in the cached map and the delete was issued; unknown
        // keys are ignored and give false.
        if (existing != null) {
            pfxService.delete("delete/PLPGTT", existing, new MapAuthorizationFailure(
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete PLPGTT type: " + businessKey, e))
            );
            return true;
        }
        return false;
    }

}
