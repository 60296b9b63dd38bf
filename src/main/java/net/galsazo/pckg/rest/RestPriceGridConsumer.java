/*
 * Creates, updates and deletes price grids over REST, matching incoming items with existing grids
 * by price grid business key. Every public entry calls init first, which fetches all existing
 * grids once and builds the restifier chain. acceptData creates unknown grids. For known grids it
 * normalizes the existing one and sends an update carrying only the accepted fields, and only when
 * they differ. deleteData deletes a matched grid and reports whether one was found.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeConfiguration;
import net.galsazo.pckg.rest.transform.RestifyConfiguration;
import net.galsazo.pckg.transform.TransformPriceGrid;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestPriceGridConsumer implements BasicConsumer, DeleteConsumer {
    protected PfxCommonService pfxService;

    /**
     * Null until init has run, and used as the marker that init is done.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    private Function<ObjectNode,ObjectNode> restifier = null;
    private Function<ObjectNode,ObjectNode> normalizer;

    public RestPriceGridConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init(ProcessingContext ctx) {
        if (existingItems == null) {
            // The local map is assigned to the field only after the whole fetch succeeds, so a
            // failed fetch leaves the field null and the next call tries again.
            var existingItems = new HashMap<BusinessKey, ObjectNode>();

            Iterable<ObjectNode> it = pfxService.fetch("fetch/PG", e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch price grids!", e));
            for (var item : it) {
                existingItems.put(TransformPriceGrid.businessKey(item), item);
            }

            this.existingItems = existingItems;
            // Restifies inputs, then header inputs, and then folds the "configuration" field, in
            // that order.
            restifier = RestifyConfiguration.restifyInputs(EntityLookup.forConsumer(ctx, pfxService), ctx, TransformPriceGrid.DESCRIPTOR)
                    .andThen(RestifyConfiguration.restifyHeaderInputs(EntityLookup.forConsumer(ctx, pfxService), ctx, TransformPriceGrid.DESCRIPTOR))
                    .andThen(new FoldField(ctx, "configuration"));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);

        ObjectNode existing = existingItems.get(TransformPriceGrid.businessKey(item));
        if (existing == null) {
            createItem(item);
        } else {
            // Built on the first update only. It unfolds "configuration" and normalizes the inputs
            // so the existing grid has the same shape as the incoming item before they are
            // compared.
            if (normalizer == null) {
                normalizer = new UnfoldField(ctx, "configuration")
                        .andThen(NormalizeConfiguration.normalizeInputs(EntityLookup.forConsumer(ctx, pfxService), ctx))
                        .andThen(NormalizeConfiguration.normalizeHeaderInputs(EntityLookup.forConsumer(ctx, pfxService), ctx));
            }

            existing = normalizer.apply(existing);

            updateItem(ctx, existing, item);
        }
    }

    private boolean hasSameContent(ObjectNode existing, ObjectNode item) {
        return ObjectNodeEquivalence.INSTANCE.equals(existing, item, TransformPriceGrid.FIELDS_Accept);
    }

    /**
     * Returns null when all accepted fields are equal. Otherwise it builds a new node holding the
     * existing typedId and the new item's accepted fields, and restifies it.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem){
        if (hasSameContent(existingItem, newItem)) {
            return null;
        }

        ObjectNode retVal = newItem.objectNode();

        // make sure the right API gets targeted
        ProcessingMarkers.copyField(existingItem, retVal, "typedId");
        TransformPriceGrid.FIELDS_Accept
                .forEach(name -> retVal.set(name, newItem.get(name)));

        return restifier.apply(retVal);
    }

    private void createItem(ObjectNode item) {
        // The restifier may return null, and then nothing is sent.
        ObjectNode x = restifier.apply(item);
        if (x != null) {
            pfxService.add("add/PG", x, e -> new ProcessingException(x, "Unable to create price grid", e));
        }
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();

        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);

        // The update path uses the part of typedId before the first '.', for example "15.PG" gives
        // "update/PG/15".
        pfxService.update("update/PG/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item, "Unable to update price grid", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);

        BusinessKey businessKey = TransformPriceGrid.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        // Returns true once the delete request is sent, and false when no grid has this business
        // key.
        if (existing != null) {
            pfxService.delete("delete/PG", existing, new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete price grids: " + businessKey, e)));
            return true;
        }

        return false;
    }
}
