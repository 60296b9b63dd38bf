/*
 * Creates, updates and deletes business roles through the common service, then brings each role's
 * group and role memberships in line with the incoming item. Existing business roles and the
 * lookup maps for roles and user groups are loaded lazily on the first acceptData or deleteData
 * call and kept for the consumer's lifetime. Items are matched to existing roles by business key.
 * Groups and roles are kept apart from the add or update call and handled by assign, which posts
 * one assign or unassign request per changed name.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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
import net.galsazo.pckg.transform.TransformBusinessRole;
import net.galsazo.pckg.utils.BusinessKeyUtils;

class RestBusinessRoleConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;
    /**
     * Filled by init on first use, with null meaning not loaded yet. Neither acceptData nor
     * deleteData changes it, so it reflects the state at first use.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    private EntityMap roles = null;
    private EntityMap groups = null;

    public RestBusinessRoleConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    /**
     * existingItems doubles as the loaded flag; roles and groups are set in the same branch, so
     * all three become ready together.
     */
    private void init() {
        if (existingItems == null) {
            existingItems = EntityMap.ofBusinessRoles(pfxService).fetch();
            roles = EntityMap.ofRoles(pfxService);
            groups = EntityMap.ofUserGroups(pfxService);
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        BusinessKey bk = TransformBusinessRole.businessKey(item);
        ObjectNode existing = existingItems.get(bk);
        String id;
        if (existing == null) {
            // The add is wrapped by withRemovedFields naming groups and roles, because those are
            // applied afterwards by assign. Its result becomes existing for the membership
            // comparison below.
            existing = ProcessingMarkers.withRemovedFields(item, () -> pfxService.add(
                    "add/BR", item,
                    e -> new ProcessingException(item, "Unable to create business role", e)
            ), "groups", "roles");
            String typedId = existing.path("typedId").asText();
            // The id is the part of typedId before the first dot, e.g. "12.BR" gives "12"; it
            // forms the update and assign paths.
            id = typedId.substring(0, typedId.indexOf('.'));
        } else {
            String typedId = existing.path("typedId").asText();
            id = typedId.substring(0, typedId.indexOf('.'));
            ObjectNode currentItem = existing;
            // The existing item is copied into currentItem because the lambda can only capture an
            // effectively final variable; compareItems decides whether anything differs.
            ProcessingMarkers.withRemovedFields(currentItem, () -> pfxService.update(
                    "update/BR/" + id, currentItem, item, this::compareItems,
                    e -> new ProcessingException(item, "Unable to update business role", e))
                    , "groups", "roles");
        }

        List<String> newGroups = toList(item.get("groups"));
        List<String> newRoles = toList(item.get("roles"));

        // The existing collections are canonicalized before they are read, so the names compared
        // in assign come from their canonical form.
        TransformBusinessRole.canonicalizeCollections(existing);
        List<String> existingGroups = toList(existing.get("groups"));
        List<String> existingRoles = toList(existing.get("roles"));

        // Groups are reconciled before roles. Names present only in the item are posted with
        // assign true, and names present only in existing are posted with assign false.
        assign(ctx, item, existingGroups, newGroups, "Group %s not found!", groups, body ->
                pfxService.post("accountmanager.assigngroup/BR/" + id, body, e -> new ProcessingException(item,
                        "Failed to assign group '%s'!".formatted(body.path("uniqueName")), e)));
        assign(ctx, item, existingRoles, newRoles, "Role %s not found!", roles, body ->
                pfxService.post("accountmanager.assignrole/BR/" + id, body, e -> new ProcessingException(item,
                        "Failed to assign role '%s'!".formatted(body.path("uniqueName")), e)));
    }

    /**
     * Returns early when both lists hold the same names with the same size, e.g. [a,b] against
     * [b,a]. Otherwise toAdd is supplied minus existing and toRemove is existing minus supplied:
     * existing [a,b] and supplied [b,c] give add [c] and remove [a]. Each name is resolved through
     * entityMap. An unresolved name produces a warning built from notFoundFormat, and a resolved
     * one gets a body with uniqueName, typedId and the assign flag, which is handed to assigner.
     */
    static void assign(ProcessingContext ctx, ObjectNode item, List<String> existing, List<String> supplied,
                       String notFoundFormat, EntityMap entityMap, Consumer<ObjectNode> assigner) {
        if (new HashSet<>(supplied).containsAll(existing) && existing.size() == supplied.size()) {
            return;
        }
        List<String> toAdd, toRemove;
        // With nothing existing, every supplied name is an addition, so the lists are used as they
        // are without copying.
        if (existing.isEmpty()) {
            toAdd = supplied;
            toRemove = existing;
        } else {
            toAdd = new LinkedList<>(supplied);
            toAdd.removeAll(existing);
            toRemove = new LinkedList<>(existing);
            toRemove.removeAll(supplied);
        }
        // The loop runs twice: first over toAdd with add true, then over toRemove with add false,
        // because add flips at the end of each pass.
        List<List<String>> collections = Arrays.asList(toAdd, toRemove);
        boolean add = true;
        for (List<String> collection : collections) {
            if (!collection.isEmpty()) {
                // Copied into a local because the lambda can only capture an effectively final
                // value.
                boolean assign = add;
                entityMap.resolveList(collection, ctx, (key, entity) -> {
                    if (entity == null) {
                        ctx.warn(item, BusinessKeyUtils.getBusinessKey(item), notFoundFormat.formatted(key), null);
                    } else {
                        String typedId = entity.path("typedId").asText();
                        ObjectNode body = item.objectNode();
                        body.put("uniqueName", key);
                        body.put("typedId", typedId);
                        body.put("assign", assign);
                        assigner.accept(body);
                        // An item still marked SKIP is switched to UPDATE once any membership post
                        // has been made for it.
                        if (ProcessingMarkers.getAction(item) == ProcessingMarkers.Action.SKIP) {
                            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.UPDATE);
                        }
                    }
                });
            }
            add = !add;
        }
    }

    /**
     * Limits the comparison to TransformBusinessRole.FIELDS_SIMPLE; groups and roles are
     * reconciled separately by assign.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem,
                TransformBusinessRole.FIELDS_SIMPLE);
    }

    /**
     * A null, missing or empty node gives an immutable empty list; otherwise each element's text
     * is collected in order.
     */
    static List<String> toList(JsonNode v) {
        if (v == null || v.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> retVal = new ArrayList<>(v.size());
        v.forEach(n -> retVal.add(n.asText()));
        return retVal;
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();
        BusinessKey bk = TransformBusinessRole.businessKey(item);
        ObjectNode existing = existingItems.get(bk);
        if (existing != null) {
            // The stored existing record is sent rather than the incoming item. The method returns
            // true when a matching role was found and false when none exists for that key.
            pfxService.delete("accountmanager.deletebusinessrole", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
                            "Unable to delete business role: " + bk, e)));
            return true;
        }
        return false;
    }
}
