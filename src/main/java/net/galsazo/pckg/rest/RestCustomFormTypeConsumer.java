/*
 * Writes custom form types to the server. Each incoming object is matched by business key against
 * a map of existing types, which is fetched once on the first acceptData or deleteData call. A
 * type with no match is created, and a matched type is updated through a field-limited comparison.
 * deleteData removes a matched existing type. Nothing is ever added to or removed from the map
 * after it is filled, so types created during this run are not found by later lookups.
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
import net.galsazo.pckg.transform.TransformCustomFormType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestCustomFormTypeConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;

    /**
     * Existing types keyed by business key. It is null until init runs, and the null check is the
     * only guard against fetching twice.
     */
    private Map<BusinessKey, ObjectNode> existingItems;

    public RestCustomFormTypeConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (this.existingItems == null) {
            // Collectors.toMap throws IllegalStateException if two fetched types produce the same
            // business key, so a duplicate on the server stops the first call.
            this.existingItems = StreamSupport.stream(pfxService.fetch("fetch/CFOT", e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch custom form types", e)).spliterator(), false).collect(Collectors.toMap(TransformCustomFormType.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();
        ObjectNode existing = existingItems.get(TransformCustomFormType.DESCRIPTOR.businessKey(obj));
        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/CFOT", item, e -> new ProcessingException(item, "Unable to create custom form type.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // The typedId must contain a dot: only the part before the first dot goes into the path,
        // so "12.CFOT" gives "update/CFOT/12". Without a dot, indexOf returns -1 and substring
        // throws.
        final String typedId = existing.path("typedId").asText();
        // Runs before update so that both the comparison and the request see existing and item
        // after this adjustment.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        pfxService.update("update/CFOT/" + typedId.substring(0, typedId.indexOf('.')), existing, item, this::compareItems,
                e -> new ProcessingException(item, "Unable to update custom form type.", e)
        );
    }

    /**
     * Comparison callback handed to pfxService.update. Only the fields in
     * TransformCustomFormType.FIELDS_CFOT are considered, so changes to other fields do not by
     * themselves cause an update.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE
                .updateExistingOnDiff(existingItem, newItem, TransformCustomFormType.FIELDS_CFOT);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        final BusinessKey businessKey = TransformCustomFormType.DESCRIPTOR.businessKey(obj);
        final var existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/CFOT", existing, new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete custom form type: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
