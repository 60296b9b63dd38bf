/*
 * Writes module categories to the server, creating those not yet present, updating the rest, and
 * deleting them on request. All existing module categories are fetched once, on first use, into a
 * map keyed by business key. acceptData and deleteData both look items up in that map to choose
 * what to call. Updates go through the common service's update call, with compareItems as the
 * comparison over the module-category fields.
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
import net.galsazo.pckg.transform.TransformModuleCategory;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestModuleCategoryConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;
    /**
     * Filled lazily by init and never refreshed, so items created or deleted during this run are
     * not reflected in it.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestModuleCategoryConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            existingItems = StreamSupport.stream(
                            pfxService.fetch("fetch/MCA", e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch module categories.", e))
                                    .spliterator(), false)
                    .collect(Collectors.toMap(TransformModuleCategory.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();

        ObjectNode existing = existingItems.get(TransformModuleCategory.DESCRIPTOR.businessKey(obj));
        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/MCA", item, e -> new ProcessingException(item, "Unable to create module category.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();

        // Runs on both nodes before the update call, so compareItems sees them as they stand after
        // this step.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);

        // The id is the part of typedId before the first dot, so 15.MCA gives update/MCA/15. A
        // typedId without a dot makes substring throw.
        pfxService.update("update/MCA/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update module category.", e));
    }

    /**
     * Passed to update as the comparison callback; only the fields listed in FIELDS_MCA take part.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformModuleCategory.FIELDS_MCA);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();

        BusinessKey businessKey = TransformModuleCategory.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/MCA", existing, new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to delete module category: " + businessKey, e)));
            // True means a delete request was issued; false means no loaded module category has
            // this business key.
            return true;
        }
        return false;
    }

}
