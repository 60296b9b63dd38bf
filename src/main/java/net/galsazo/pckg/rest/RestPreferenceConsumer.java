/*
 * Imports and deletes preferences by comparing each incoming item with the global preferences
 * fetched on the first call. init(ctx) loads those items keyed by business key and builds the
 * normalize and REST-representation functions from the first context it sees; later contexts do
 * not rebuild them. acceptData first rewrites an instance-specific preference so its
 * preferenceType carries the target entity's typed id, found through EntityLookup. If that fails,
 * the item is marked SKIP. New and changed items go through the same addorupdate endpoint, and
 * unchanged ones are marked SKIP.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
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
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformPreference;

public class RestPreferenceConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    private final EntityLookup entityLookup;

    private Map<BusinessKey, ObjectNode> existingItems = null;
    /**
     * Together with toRestRepresentation, stays null until init runs with a context.
     */
    private Function<ObjectNode, ObjectNode> normalize = null;
    private Function<ObjectNode, ObjectNode> toRestRepresentation = null;

    public RestPreferenceConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.entityLookup = new EntityLookup(pfxService);
    }

    private void init(ProcessingContext ctx) {
        if (this.existingItems == null) {
            final Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            Iterable<ObjectNode> it = pfxService.get("fetch/PREF",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch preferences!", e));
            for (var item : it) {
                // Only items whose areGlobal reads true enter the map; a missing flag reads false.
                // A non-global preference with the same key therefore counts as new, and HashMap
                // keeps the last of duplicate keys.
                if (item.path("areGlobal").asBoolean()) existingItems.put(TransformPreference.businessKey(item), item);
            }

            this.existingItems = existingItems;
            this.normalize = TransformPreference.normalizeItemFunction(ctx);
            this.toRestRepresentation = TransformPreference.toRestRepresentation(ctx);
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode inItem) {
        init(ctx);

        ObjectNode item = remapToDatabaseId(ctx, inItem);
        if (item != null) {
            ObjectNode existing = existingItems.get(TransformPreference.businessKey(item));
            // Passing null skips copying typedId, version and ignored fields, so the item is sent
            // as a fresh preference.
            if (existing == null) importItem(null, item);
            else updateItem(existing, item);
            // item may be a deep copy made by remapToDatabaseId, so the __PROC marker set on it is
            // copied back to inItem for the caller to see.
            ProcessingMarkers.copyField(item, inItem, "__PROC");
        } else {
            ProcessingMarkers.setAction(inItem, ProcessingMarkers.Action.SKIP);
        }
    }

    private ObjectNode remapToDatabaseId(ProcessingContext ctx, ObjectNode pref) {
        // A null id means the type is not treated as instance-specific, and pref is returned
        // unchanged; a missing preferenceType reads as "".
        var id = RestPreferenceSupplier.getInstancePreference(pref.path("preferenceType").asText(""));
        JsonNode instanceBusinessKey = pref.path("instance");

        if (id != null) {
            // An instance-specific preference needs an object-valued instance field; otherwise it
            // is warned about and skipped.
            if (!instanceBusinessKey.isObject()) {
                ctx.warn(pref, TransformPreference.businessKey(pref),
                    "No instance field found in an instance-specific preference '%s'".formatted(TransformPreference.businessKey(pref)),
                    null);
                return null;
            }

            // All entities matching the instance business key are collected; zero matches means
            // skip, and more than one means the first is used.
            List<ObjectNode> matching = Lists.newArrayList(entityLookup.byBusinessKey((ObjectNode) instanceBusinessKey));
            if (matching.isEmpty()) {
                ctx.warn(pref, TransformPreference.businessKey(pref),
                    "Target instance not found for an instance-specific preference '%s'"
                        .formatted(TransformPreference.businessKey(pref)),
                    null);
                return null;
            }
            // Copying before the write keeps the caller's inItem with its original preferenceType.
            pref = pref.deepCopy();
            if (matching.size() > 1) {
                ctx.warn(pref, TransformPreference.businessKey(pref),
                    "More target instances for an instance-specific preference '%s' found, using the first instance: %s."
                        .formatted(TransformPreference.businessKey(pref), id.businessKey(matching.get(0))),
                    null);
            }

            // preferenceType becomes the typed id of the first match, which also changes the
            // endpoint importItem posts to.
            pref.put("preferenceType", id.translateToTypedId(matching.get(0)));
        }
        return pref;
    }

    private void importItem(ObjectNode existing, ObjectNode item) {
        // For an update, typedId, version and the FIELDS_IGNORE fields are taken from the existing
        // record into item before sending.
        if (existing != null) {
            ProcessingMarkers.copyField(existing, item, "typedId");
            ProcessingMarkers.copyField(existing, item, "version");
            TransformPreference.FIELDS_IGNORE.forEach(x -> ProcessingMarkers.copyField(existing, item, x));
        }
        // instance is removed so it is not part of the REST body, and is put back after the add so
        // later steps still see it.
        JsonNode instance = item.remove("instance");
        pfxService.add("prefmanager.addorupdate/" + item.path("preferenceType").asText(), toRestRepresentation.apply(item),
            e -> new ProcessingException(item, "Unable to import preference", e));
        if (instance != null) item.set("instance", instance);
    }

    private void updateItem(ObjectNode existing, ObjectNode item) {
        // The existing entry is deep-copied before normalizing so the cached map entry stays
        // unchanged; only FIELDS_REST take part in the comparison.
        var diff = ObjectNodeEquivalence.INSTANCE.differentFields(
            normalize.apply(existing.deepCopy()), item, TransformPreference.FIELDS_REST);

        if (diff.isEmpty()) {
            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
        } else {
            importItem(existing, item);
        }
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);
        // The key comes from the item as received; no instance remapping happens here, and only
        // global preferences are in the map.
        var businessKey = TransformPreference.businessKey(item);

        var existing = existingItems.get(businessKey);
        if (existing != null) {
            // Deletes through the DB endpoint with the existing record; the exception factory is
            // wrapped in MapAuthorizationFailure, and the map entry is left in place.
            pfxService.delete("delete/DB", existing,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(),
                    "Unable to delete preference: " + businessKey, e)));
            return true;
        }

        return false;
    }
}
