/*
 * Creates, updates and deletes calculated field sets through the common service. On the first
 * acceptData or deleteData call, all existing sets are fetched once and keyed by business key. A
 * FoldField for the configuration field is created at the same time; it is applied before adding
 * and to both sides of a comparison. Before writing, a sourceTypeCode given as a business key
 * object is resolved to a typedId through EntityLookup. When nothing matches, the item is marked
 * SKIP with a warning and not sent.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformCalculatedFieldSet;

public class RestCalculatedFieldSetConsumer implements BasicConsumer, DeleteConsumer {
    protected PfxCommonService pfxService;
    private final EntityLookup entityLookup;
    /**
     * Null until init has run and not changed afterwards, so sets created here do not appear in
     * it.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    private FoldField foldConfiguration = null;

    public RestCalculatedFieldSetConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.entityLookup = new EntityLookup(pfxService);
    }

    private void init(ProcessingContext ctx) {
        if (this.existingItems == null) {
            // Filled in a local map and assigned only after the whole fetch loop. A failure
            // partway through therefore leaves existingItems null, and the next call fetches
            // again; among duplicate keys the later record wins.
            Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.fetch("fetch/CFS",
                    e -> new ProcessingException(this.getClass().getSimpleName(),
                            "Failed to get calculated field sets!", e));
            for (ObjectNode item: it) {
                existingItems.put(TransformCalculatedFieldSet.businessKey(item), item);
            }
            this.existingItems = existingItems;

            // FoldField needs the context, so it is created here rather than in the constructor.
            foldConfiguration = new FoldField(ctx, "configuration");
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);

        // False only when an object reference could not be resolved, in which case nothing is
        // sent.
        if (mapSourceTypeCode(ctx, item)) {
            ObjectNode existing = existingItems.get(TransformCalculatedFieldSet.businessKey(item));
            if (existing == null) {
                createItem(item);
            } else {
                updateItem(existing, item);
            }
        }
    }

    private boolean mapSourceTypeCode(ProcessingContext ctx, ObjectNode item) {
        JsonNode configuration = item.path("configuration");
        JsonNode path = configuration.path("sourceTypeCode");
        // Only an object value is resolved, and the first match wins when the lookup yields
        // several. A text or missing sourceTypeCode is left as it is, and the item proceeds.
        if (path.isObject()) {
            Iterator<ObjectNode> matches = entityLookup.byBusinessKey((ObjectNode) path).iterator();
            if (matches.hasNext()) {
                ((ObjectNode) configuration).put("sourceTypeCode", matches.next().path("typedId").asText());
            } else {
                BusinessKey bk = TransformCalculatedFieldSet.businessKey(item);
                ctx.warn(bk, String.format("Calculated field set '%s' must be skipped. Its sourceTypeCode reference '%s' was not found!",
                        bk, path), null);
                ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
                return false;
            }
        }
        return true;
    }

    /**
     * Both sides are folded first so configuration is compared in the same form, and only the
     * fields in FIELDS_CFS are considered.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        existingItem = foldConfiguration.apply(existingItem);
        newItem = foldConfiguration.apply(newItem);
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem,
                TransformCalculatedFieldSet.FIELDS_CFS);
    }

    private void createItem(ObjectNode item) {
        ObjectNode folded = foldConfiguration.apply(item);
        pfxService.add("add/CFS", folded, e -> new ProcessingException(item, "Unable to create calculated field set", e));
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        // The update path uses the part of typedId before the first dot, e.g. "7.CFS" gives "7".
        pfxService.update(
                "update/CFS/" + typedId.substring(0, typedId.indexOf('.')), existing, item, this::compareItems,
                e -> new ProcessingException(item, "Unable to update calculated field set", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode formula) {
        init(ctx);

        BusinessKey bk = TransformCalculatedFieldSet.businessKey(formula);
        ObjectNode existing = existingItems.get(bk);
        if (existing != null) {
            // The stored existing record is sent, not the incoming item. True means a matching set
            // was found and the delete was issued.
            pfxService.delete("delete/CFS", existing, new MapAuthorizationFailure(e ->
                    new ProcessingException(this.getClass().getSimpleName(),
                            "Unable to delete calculated field set: " + bk, e)));
            return true;
        }
        return false;
    }
}
