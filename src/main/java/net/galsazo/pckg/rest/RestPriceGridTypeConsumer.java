/*
 * Creates, updates and deletes price grid types through the "PGTT" REST endpoints, matching items
 * by the business key of the price list type descriptor. Both public entries call init first,
 * which rejects partitions older than 14.0 and, on the first call, loads every existing type into
 * a map keyed by business key. acceptData then adds unknown types or sends an update for known
 * ones based on a diff of the descriptor fields. deleteData deletes a matched type and returns
 * whether one existed.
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
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformPriceListType;
import net.galsazo.pckg.utils.DeploymentUtils;
import net.galsazo.pckg.utils.VersionUtils;

public class RestPriceGridTypeConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestPriceGridTypeConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    /**
     * The version check runs on every call, before the cache, so each acceptData and deleteData on
     * a partition older than 14.0 throws.
     */
    private void init() {
        String partitionVersion = pfxService.getPartitionVersion();
        if (VersionUtils.isOlder(partitionVersion, "14.0")) {
            throw new ProcessingException(getClass().getSimpleName(),
                    "Not supported in this version of partition, use PriceListLivePriceGridType instead.", null);
        }
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException if two fetched types share a business
            // key.
            existingItems = StreamSupport.stream(pfxService.fetch("fetch/PGTT",
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch price grid types.", e)).spliterator(), false)
                    .collect(Collectors.toMap(
                            TransformPriceListType.DESCRIPTOR::businessKey,
                            Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();
        ObjectNode existing = existingItems.get(TransformPriceListType.DESCRIPTOR.businessKey(obj));

        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/PGTT", item,
                e -> new ProcessingException(item, "Unable to create price grid type.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();

        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);

        // The path uses the part of typedId before the first '.', for example "8.PGTT" gives
        // "update/PGTT/8".
        pfxService.update("update/PGTT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update price grid type.", e));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        // The diff over the descriptor fields comes from updateExistingOnDiff, which update uses
        // to build its request.
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformPriceListType.FIELDS);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        BusinessKey businessKey = TransformPriceListType.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        // Returns true once the delete request is sent, and false when no type has this business
        // key.
        if (existing != null) {
            pfxService.delete("delete/PGTT", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete PGTT type: " + businessKey, e)));
            return true;
        }

        return false;
    }
}
