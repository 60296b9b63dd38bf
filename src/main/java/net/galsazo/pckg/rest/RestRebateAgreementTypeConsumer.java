/*
 * Keeps rebate agreement types in the target system in line with incoming nodes. Each node is
 * matched by business key against a snapshot of the existing HRT items, then added, updated or
 * deleted through the common service. The snapshot is fetched by init on the first acceptData or
 * deleteData call and reused afterwards, so every later lookup sees the items as they were at that
 * fetch. An update addresses the existing item by the id part of its typedId.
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
import net.galsazo.pckg.transform.TransformRebateAgreementType;
import net.galsazo.pckg.utils.DeploymentUtils;

/**
 * Consumer which write rebate agreement types into target system.
 *
 */
public class RestRebateAgreementTypeConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;
    /**
     * Existing items keyed by business key; null until init has run to completion.
     */
    private Map<BusinessKey, ObjectNode> existingItems;

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateAgreementTypeConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            Iterable<ObjectNode> it = pfxService.fetch("fetch/HRT",
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch rebate agreement type.", e));

            // Collectors.toMap throws IllegalStateException if two fetched items share a business
            // key; the field then stays null, so the next call fetches again.
            existingItems = StreamSupport.stream(it.spliterator(), false)
                    .collect(Collectors.toMap(TransformRebateAgreementType.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();

        // A key found in the snapshot means update; any other key means create.
        ObjectNode existing = existingItems.get(TransformRebateAgreementType.DESCRIPTOR.businessKey(obj));
        if(existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/HRT", item,
                e -> new ProcessingException(item, "Unable to create rebate agreement type.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // path returns a missing node instead of null, so an absent typedId gives an empty string.
        String typedId = existing.path("typedId").asText();

        // uniqueName is left out of the comparison and the update
        existing.remove("uniqueName");
        // Both removals change the nodes in place, including the node held in the snapshot.
        item.remove("uniqueName");

        // Runs before update, so whatever it changes on existing and item is what compareItems
        // later sees.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);

        // The id is the typedId up to its first dot, e.g. "15.HRT" gives update/HRT/15; with no
        // dot, indexOf returns -1 and substring throws.
        pfxService.update("update/HRT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update rebate agreement type.", e));
    }

    /**
     * Delegates the diff to ObjectNodeEquivalence with FIELDS_HRT as the field list; the result is
     * what update receives as the change.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformRebateAgreementType.FIELDS_HRT);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();

        // Returns true only when the key is in the snapshot; an unknown item is reported as not
        // deleted and no remote call is made.
        BusinessKey businessKey = TransformRebateAgreementType.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/HRT", existing,
                    new MapAuthorizationFailure(
                            e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete rebate agreement type: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
