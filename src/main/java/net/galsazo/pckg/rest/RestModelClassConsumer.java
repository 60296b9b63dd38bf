/*
 * Writes model classes to the server, creating those not yet present, updating the rest, and
 * deleting them on request. All existing model classes are fetched once, on first use, into a map
 * keyed by business key. acceptData and deleteData both look items up in that map to choose what
 * to call. Updates go through the common service's update call, with compareItems as the
 * comparison over the model-class fields.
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
import net.galsazo.pckg.transform.TransformModelClass;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestModelClassConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;
    /**
     * Filled lazily by init and never refreshed, so items created or deleted during this run are
     * not reflected in it.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestModelClassConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            existingItems = StreamSupport.stream(
                            pfxService.fetch("fetch/MC", e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch model classes.", e))
                                    .spliterator(), false)
                    .collect(Collectors.toMap(TransformModelClass.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();

        ObjectNode existing = existingItems.get(TransformModelClass.DESCRIPTOR.businessKey(obj));
        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/MC", item, e -> new ProcessingException(item, "Unable to create model class.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();

        // Runs on both nodes before the update call, so compareItems sees them as they stand after
        // this step.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);

        // The id is the part of typedId before the first dot, so 42.MC gives update/MC/42. A
        // typedId without a dot makes substring throw.
        pfxService.update("update/MC/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update model class.", e));
    }

    /**
     * Passed to update as the comparison callback; only the fields listed in FIELDS_MC take part.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformModelClass.FIELDS_MC);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();

        BusinessKey businessKey = TransformModelClass.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/MC", existing, new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to delete model class: " + businessKey, e)));
            // True means a delete request was issued; false means no loaded model class has this
            // business key.
            return true;
        }
        return false;
    }

}
