/*
 * Sends custom forms to the server. First it rewrites each incoming form's parent and form-type
 * references through entity lookups on the target, then creates the form or updates the one
 * already there. Existing forms are read once, via the customform.fetch get call, into a map keyed
 * by uniqueName together with parentTypedId. That map is reused, never refreshed, by later
 * acceptData and deleteData calls. Updates compare only the FIELDS_CFO fields.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.RestifyCustomFormTypeId;
import net.galsazo.pckg.rest.transform.RestifyParentTypedId;
import net.galsazo.pckg.transform.TransformCustomForm;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestCustomFormConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;
    /**
     * Keyed by uniqueName plus parentTypedId, so forms with the same uniqueName under different
     * parents are kept apart.
     */
    private Map<CustomFormKey, ObjectNode> existingItems;

    public RestCustomFormConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    private void init() {
        if(existingItems == null) {
            // toMap throws IllegalStateException if two fetched forms produce equal keys, and the
            // field then stays null.
            existingItems = StreamSupport.stream(
                    pfxService.get("customform.fetch",
                            e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch custom forms", e)).spliterator(), false)
                    .collect(Collectors.toMap(CustomFormKey::from, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();
        // The result of apply is discarded. Only changes made to obj itself reach the key lookup
        // and the create or update request, and these rewrites must happen before
        // CustomFormKey.from reads parentTypedId.
        new RestifyParentTypedId(ctx, EntityLookup.forConsumer(ctx, pfxService))
                .andThen(new RestifyCustomFormTypeId(ctx, EntityLookup.forConsumer(ctx, pfxService)))
                .apply(obj);
        ObjectNode existing = existingItems.get(CustomFormKey.from(obj));
        if(existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/CFO", item,
                e -> new ProcessingException(item, "Unable to create custom form.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String typedId = existing.path("typedId").asText();
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        // The id is the part of typedId before the first dot, for example "15.CFO" becomes
        // "update/CFO/15". A typedId with no dot makes substring throw.
        pfxService.update("update/CFO/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                this::compareItems,
                e -> new ProcessingException(item,"Unable to update custom form.", e));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformCustomForm.FIELDS_CFO);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        // Only the parent reference is rewritten here, because the lookup key uses parentTypedId
        // and not the form type id.
        new RestifyParentTypedId(ctx, EntityLookup.forConsumer(ctx, pfxService)).apply(obj);
        ObjectNode existing = existingItems.get(CustomFormKey.from(obj));
        if(existing != null) {
            pfxService.delete("delete/CFO", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete custom form: " + TransformCustomForm.DESCRIPTOR.businessKey(obj), e)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Holds the two-part map key, and equality compares both parts.
     */
    private static class CustomFormKey {
        private final String uniqueName;
        private final String parentTypedId;

        private CustomFormKey(String uniqueName, String parentTypedId) {
            this.uniqueName = uniqueName;
            this.parentTypedId = parentTypedId;
        }

        public static CustomFormKey from(ObjectNode objectNode) {
            // A missing or null parentTypedId becomes null, so forms without a parent match each
            // other by uniqueName alone.
            return new CustomFormKey(objectNode.path("uniqueName").asText(), objectNode.path("parentTypedId").asText(null));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CustomFormKey that)) return false;
            return Objects.equals(uniqueName, that.uniqueName) && Objects.equals(parentTypedId, that.parentTypedId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which keeps the HashMap lookups
            // consistent.
            return Objects.hash(uniqueName, parentTypedId);
        }
    }
}
