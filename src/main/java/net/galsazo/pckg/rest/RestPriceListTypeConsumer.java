/*
 * Writes price list types to partitions of version 14.0 or newer through the PLTT endpoints. init
 * rejects older partitions and, once per instance, fetches all existing types from fetch/PLTT into
 * a map keyed by business key. acceptData uses that map to pick add or update for each object, and
 * deleteData uses it to find the stored node to delete. Objects are sent as given, with no
 * preference or field transforms.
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

public class RestPriceListTypeConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;

    /**
     * Filled on the first init call and never refreshed, so items created or deleted during the
     * run are not reflected here.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestPriceListTypeConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        String partitionVersion = pfxService.getPartitionVersion();
        // Runs before the cache check, so each acceptData and deleteData call reads the partition
        // version again.
        if (VersionUtils.isOlder(partitionVersion, "14.0")) {
            throw new ProcessingException(getClass().getSimpleName(),
                    "Not supported in this version of partition, use PriceListLivePriceGridType instead.", null);
        }
        if (existingItems == null) {
            // A duplicate business key among the fetched items makes Collectors.toMap throw
            // IllegalStateException.
            existingItems = StreamSupport.stream(
                            pfxService.fetch("fetch/PLTT",
                                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch price list types.", e))
                                    .spliterator(), false)
                    .collect(Collectors.toMap(TransformPriceListType.DESCRIPTOR::businessKey, Function.identity()));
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
        pfxService.add("add/PLTT", item, e -> new ProcessingException(item, "Unable to create price list type.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        // Runs before the update so that whatever it changes on the two nodes is seen by
        // compareItems.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        // Only the typedId text before the first dot goes into the path, e.g. 42.X gives
        // update/PLTT/42; a typedId with no dot makes substring throw.
        pfxService.update("update/PLTT/" + typedId.substring(0, typedId.indexOf('.')), existing,
                item, this::compareItems,
                e -> new ProcessingException(item, "Unable to update price list type.", e));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        // Comparison is limited to TransformPriceListType.FIELDS; the returned node goes back to
        // pfxService.update.
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem,
                TransformPriceListType.FIELDS);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        BusinessKey businessKey = TransformPriceListType.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/PLTT", existing, new MapAuthorizationFailure(
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete PLTT type: " + businessKey, e))
            );
            return true;
        }
        return false;
    }

}
