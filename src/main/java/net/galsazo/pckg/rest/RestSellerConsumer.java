/*
 * Writes incoming sellers to the server. On first use, all sellers from fetch/SL are loaded into a
 * map by TransformSeller.DESCRIPTOR business key. Each item is then created when absent from the
 * map or updated when present, and a delete removes the matching existing seller. The map itself
 * is not changed by these calls.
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
import net.galsazo.pckg.transform.TransformSeller;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestSellerConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;

    private Map<BusinessKey, ObjectNode> existingItems;

    public RestSellerConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException when two fetched sellers share a
            // business key. The field is set only after collect finishes, so a failed fetch leaves
            // it null and the next call tries again.
            existingItems = StreamSupport.stream(pfxService.fetch("fetch/SL", e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch seller.", e)).spliterator(), false)
                .collect(Collectors.toMap(TransformSeller.DESCRIPTOR::businessKey, Function.identity()))
            ;
        }
    }

    @Override public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();

        ObjectNode existing = existingItems.get(TransformSeller.DESCRIPTOR.businessKey(obj));

        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/SL", item, e -> new ProcessingException(item, "Unable to create seller.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        // Called with ctx and both nodes before they reach pfxService.update, so anything it
        // changes in them is already in place for the update.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        // The id is the part of typedId before the first '.', so "7.SL" gives "update/SL/7".
        // Without a '.', substring(0, -1) throws StringIndexOutOfBoundsException.
        pfxService.update("update/SL/" + typedId.substring(0, typedId.indexOf('.')),
            existing, item, this::compareItems, e -> new ProcessingException(item, "Unable to update seller.", e));
    }


    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformSeller.FIELDS_SL);
    }


    @Override public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();

        BusinessKey businessKey = TransformSeller.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);

        // Returns true after issuing the delete for a matching seller, and false when none of the
        // fetched sellers has this key.
        if (existing != null) {
            pfxService.delete("delete/SL", existing,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete seller: " + businessKey, e)));
            return true;
        }

        return false;
    }
}
