/*
 * Applies advanced configuration entries (key, value, optional type) to the server. For each item
 * it decides to create, update, delete or skip, and posts to add/AP, update/AP or delete/AP. The
 * first acceptData or deleteData call loads the existing entries through
 * RestAdvancedConfigurationSupplier and checks the partition version once; later calls reuse both.
 * Every accepted item, skipped ones included, is marked with the chosen action and with its key as
 * target id.
 */
package net.galsazo.pckg.rest;

import static net.galsazo.pckg.processing.ProcessingMarkers.setAction;
import static net.galsazo.pckg.processing.ProcessingMarkers.setTargetId;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Objects;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers.Action;
import net.galsazo.pckg.transform.TransformAdvancedConfiguration;
import net.galsazo.pckg.utils.VersionUtils;

public class RestAdvancedConfigurationConsumer implements BasicConsumer, DeleteConsumer {
    /**
     * "type" is only sent when the partition version is the same as or newer than this one.
     */
    private static final String PFX_VERSION_WITH_TYPE = "16.1.0-SNAPSHOT";

    private final PfxCommonService pfxService;
    private Map<BusinessKey, ObjectNode> existingItems = null;
    /**
     * Set in the same init step as existingItems, so it holds no meaning before init has run.
     */
    private boolean supportsType;

    public RestAdvancedConfigurationConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            // The supplier leaves out ignored keys, so an incoming item with an ignored key never
            // finds an existing entry.
            existingItems = new RestAdvancedConfigurationSupplier(pfxService).getExistingItems();
            supportsType = VersionUtils.isSameOrNewer(pfxService.getPartitionVersion(), PFX_VERSION_WITH_TYPE);
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        // A missing key yields null, which is then used as both the target id and the uniqueName.
        String key = item.path("key").asText(null);
        BusinessKey businessKey = TransformAdvancedConfiguration.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        Action action = resolveAction(item, existing);

        switch (action) {
            case CREATE -> createItem(ctx, item, key);
            case UPDATE -> updateItem(ctx, item, existing, key);
            case DELETE -> deleteItem(ctx, item, existing, key);
            // Reached for SKIP; nothing is sent, but the markers below are still set.
            default -> {
                // no-op
            }
        }
        setAction(item, action);
        setTargetId(item, key);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();

        String key = item.path("key").asText(null);
        // The target id is set before the lookup, so it is present even when nothing is found to
        // delete.
        setTargetId(item, key);

        BusinessKey businessKey = TransformAdvancedConfiguration.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing == null) {
            return false;
        }

        deleteItem(ctx, item, existing, key);
        return true;
    }

    /**
     * No existing entry: null value gives SKIP, otherwise CREATE. Existing entry: null value gives
     * DELETE, equal value and type give SKIP, otherwise UPDATE. For example, existing {value "a",
     * no type} with incoming {value "a", type "string"} gives UPDATE. A missing value counts as
     * null.
     */
    private Action resolveAction(ObjectNode item, ObjectNode existing) {
        String value = item.path("value").asText(null);
        String type = item.path("type").asText(null);

        if (existing == null) {
            return value == null ? Action.SKIP : Action.CREATE;
        }

        if (value == null) {
            return Action.DELETE;
        }

        String existingValue = existing.path("value").asText(null);
        String existingType = existing.path("type").asText(null);
        if (Objects.equals(existingValue, value) && Objects.equals(existingType, type)) {
            return Action.SKIP;
        }

        return Action.UPDATE;
    }

    private void createItem(ProcessingContext ctx, ObjectNode item, String key) {
        String value = item.path("value").asText(null);
        String type = item.path("type").asText(null);

        ObjectNode request = ctx.objectMapper().createObjectNode();
        request.put("uniqueName", key);
        request.put("value", value);
        if (supportsType && type != null) {
            request.put("type", type);
        }

        pfxService.post("add/AP", request,
                e -> new ProcessingException(item, "Unable to create configuration '%s'!".formatted(key), e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode item, ObjectNode existing, String key) {
        String value = item.path("value").asText(null);
        String type = item.path("type").asText(null);
        // The existing entry's typedId and version are sent back with the new value; a missing
        // version becomes 0.
        String typedId = existing.path("typedId").asText();
        long version = existing.path("version").asLong();

        ObjectNode request = ctx.objectMapper().createObjectNode();
        request.put("version", version);
        request.put("value", value);
        if (supportsType && type != null) {
            request.put("type", type);
        }
        request.put("typedId", typedId);

        pfxService.post("update/AP", request,
                e -> new ProcessingException(item, "Unable to update configuration '%s'!".formatted(key), e));
    }

    private void deleteItem(ProcessingContext ctx, ObjectNode item, ObjectNode existing, String key) {
        // Deletion needs only the typedId of the existing entry.
        String typedId = existing.path("typedId").asText();

        ObjectNode request = ctx.objectMapper().createObjectNode();
        request.put("typedId", typedId);

        pfxService.post("delete/AP", request,
                e -> new ProcessingException(item, "Unable to delete configuration '%s'!".formatted(key), e));
    }
}
