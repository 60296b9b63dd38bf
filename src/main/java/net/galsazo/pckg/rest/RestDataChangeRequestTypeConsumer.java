/*
 * Writes data change request types to the server. Each item is matched by business key against
 * types fetched once at first use. Its targetObjectBusinessKey is then replaced by a resolved
 * targetObjectTypedId, and the item is created when unmatched or updated through a field-limited
 * comparison. deleteData removes a matched existing type without resolving any target. The map of
 * existing types is never refreshed after it is filled.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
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
import net.galsazo.pckg.transform.TransformDataChangeRequestType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestDataChangeRequestTypeConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    /**
     * Existing types keyed by business key, null until init runs. A duplicate business key in the
     * fetch makes Collectors.toMap throw IllegalStateException.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    /**
     * Created once per consumer from the same service. Unlike the dashboard lookup, it does not
     * depend on a ProcessingContext.
     */
    private final EntityLookup entityLookup;

    public RestDataChangeRequestTypeConsumer(PfxClient client) {
        pfxService = client.getCommonService();
        entityLookup = new EntityLookup(pfxService);
    }

    private void init() {
        if (existingItems == null) {
            existingItems = StreamSupport.stream(pfxService.fetch("fetch/DCRT", e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch DCR types!", e)).spliterator(), false)
                    .collect(Collectors.toMap(TransformDataChangeRequestType.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();
        // The existing item is found before the target mapping mutates item, so the lookup sees
        // the item as received.
        ObjectNode existing = existingItems.get(TransformDataChangeRequestType.businessKey(item));

        // Runs before both create and update, so whichever request follows carries
        // targetObjectTypedId instead of the business key object.
        mapBusinessKeyToTargetObjectTypedId(ctx, item);

        if (existing == null) {
            createItem(item);
        } else {
            updateItem(ctx, existing, item);
        }
    }

    /**
     * Acts only when targetObjectBusinessKey is a JSON object; a missing or scalar value leaves
     * item untouched. With one or more matches, the first match's typedId is written and any
     * further matches are ignored. With no match, a warning is logged and targetObjectTypedId
     * stays unset.
     */
    private void mapBusinessKeyToTargetObjectTypedId(ProcessingContext ctx, ObjectNode item) {
        final JsonNode targetObjectBusinessKeyNode = item.path("targetObjectBusinessKey");
        if (targetObjectBusinessKeyNode.isObject()) {
            Iterator<ObjectNode> matches = entityLookup.byBusinessKey((ObjectNode) targetObjectBusinessKeyNode).iterator();
            if (matches.hasNext()) {
                item.put("targetObjectTypedId", matches.next().path("typedId").asText());
            } else {
                String message = "targetObjectTypedId was not found by businessKey: '%s'".formatted(targetObjectBusinessKeyNode);
                ctx.warn(item, TransformDataChangeRequestType.DESCRIPTOR.businessKey(item), message, null);
            }
            // The business key object is removed in both branches, so an unresolved target is sent
            // with neither field.
            item.remove("targetObjectBusinessKey");
        }
    }

    /**
     * Only the fields in TransformDataChangeRequestType.FIELDS_DCRT take part in the comparison
     * passed to pfxService.update.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformDataChangeRequestType.FIELDS_DCRT);
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/DCRT", item, e -> new ProcessingException(item, "Unable to create DCR type", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // The typedId must contain a dot, because the path uses only the part before it; "5.DCRT",
        // for example, gives "update/DCRT/5".
        final String typedId = existing.path("typedId").asText();
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        pfxService.update("update/DCRT/" + typedId.substring(0, typedId.indexOf('.')), existing, item, this::compareItems,
                e -> new ProcessingException(item, "Unable to update quote type", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        // Returns true only when a cached type matched the raw item's business key and the delete
        // was issued.
        init();
        BusinessKey businessKey = TransformDataChangeRequestType.businessKey(item);
        final var existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/DCRT", existing, new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete DCR type: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
