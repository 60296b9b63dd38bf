/*
 * Creates, updates and deletes users from incoming items, then brings each user's group, role and
 * business-role assignments in line with the item and sets a password if one is given. The first
 * call to acceptData or deleteData loads every existing user, keyed by business key, along with
 * lookup maps of roles, groups and business roles. acceptData matches the item to a cached user
 * and adds or updates its base record. It then takes the numeric id from the record's typedId and
 * uses it for three assignment passes and an optional password post. deleteData issues a delete
 * only for a user found in that cache.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformUser;
import net.galsazo.pckg.utils.DeploymentUtils;

class RestUserConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    /**
     * Null until init runs, so null also means nothing has been loaded yet; nothing in this class
     * adds or removes entries afterwards, so users created or deleted here stay out of the map.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    private EntityMap roles = null;
    private EntityMap groups = null;
    private EntityMap businessRoles = null;

    public RestUserConsumer(PfxClient client) {
        pfxService = client.getCommonService();
    }

    /**
     * All four lookups load together, on whichever of acceptData or deleteData runs first. Each
     * fetched user has the TransformUser.FIELDS_IGNORE fields removed so they play no part in
     * later comparison.
     */
    private void init() {
        if (existingItems == null) {
            existingItems = EntityMap.ofUsers(pfxService)
                    .fetch(new RemoveFields(TransformUser.FIELDS_IGNORE));
            roles = EntityMap.ofRoles(pfxService);
            groups = EntityMap.ofUserGroups(pfxService);
            businessRoles = EntityMap.ofBusinessRoles(pfxService);
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init();

        String id;
        // The business key comes from the incoming item and is looked up among the users cached at
        // init; a null result sends the item down the create path.
        ObjectNode existing = existingItems.get(TransformUser.businessKey(item));
        // The password is taken out of the item before any add or update, so it is never part of
        // the record body or the comparison; a missing field gives an empty Optional and no
        // password post.
        Optional<String> newPassword = Optional.ofNullable(item.remove("password"))
                .map(JsonNode::asText);

        if (existing == null) {
            // In the create path the node returned by add becomes `existing`, so the assignment
            // diffs below compare against what the server returned for the new user.
            existing = ProcessingMarkers.withRemovedFields(item,
                    () -> pfxService.add("add/U", item, e -> new ProcessingException(item, "Unable to create user", e)),
                    "groups", "roles", "businessRoles", "password");

            TransformUser.canonicalizeCollections(ctx, existing);

            String typedId = existing.path("typedId").asText();
            // The id is the typedId up to the first dot, e.g. "123.U" gives "123"; a typedId with
            // no dot makes substring throw.
            id = typedId.substring(0, typedId.indexOf('.'));
        } else {
            String typedId = existing.path("typedId").asText();
            id = typedId.substring(0, typedId.indexOf('.'));
            TransformUser.canonicalizeCollections(ctx, existing);

            // `existing` is assigned in both branches, so it is not effectively final and cannot
            // be captured by the lambda; this copy can.
            ObjectNode currentItem = existing;
            DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
            ProcessingMarkers.withRemovedFields(currentItem,
                    () -> pfxService.update("update/U/" + id, currentItem, item,
                            this::compareItems, e -> new ProcessingException(item, "Unable to update user", e)),
                    "groups", "roles", "businessRoles", "password");
        }

        // Desired collections are read from the item and current ones from `existing`; assign gets
        // both lists, the matching lookup map and a not-found message template, and posts one body
        // per assignment to the given callback.
        List<String> newGroups = RestBusinessRoleConsumer.toList(item.get("groups"));
        List<String> newRoles = RestBusinessRoleConsumer.toList(item.get("roles"));
        List<String> newBusinessRoles = RestBusinessRoleConsumer.toList(item.get("businessRoles"));

        List<String> existingGroups = RestBusinessRoleConsumer.toList(existing.get("groups"));
        List<String> existingRoles = RestBusinessRoleConsumer.toList(existing.get("roles"));
        List<String> existingBusinessRoles = RestBusinessRoleConsumer.toList(existing.get("businessRoles"));

        // Each assignment endpoint carries the user id; the failure message includes the
        // uniqueName from the posted body.
        RestBusinessRoleConsumer.assign(ctx, item, existingGroups, newGroups, "Group %s not found!",
                groups, body -> pfxService.post("accountmanager.assigngroup/U/" + id, body,
                        e -> new ProcessingException(item, "Failed to assign group '%s'!".formatted(body.path("uniqueName")), e)));

        RestBusinessRoleConsumer.assign(ctx, item, existingRoles, newRoles, "Role %s not found!",
                roles, body -> pfxService.post("accountmanager.assignrole/U/" + id, body,
                        e -> new ProcessingException(item, "Failed to assign role '%s'!".formatted(body.path("uniqueName")), e)));

        RestBusinessRoleConsumer.assign(ctx, item, existingBusinessRoles, newBusinessRoles, "Business role %s not found!",
                businessRoles, body -> pfxService.post("accountmanager.assignbusinessrole/U/" + id, body,
                        e -> new ProcessingException(item, "Failed to assign business role '%s'!".formatted(body.path("uniqueName")), e)));

        // Runs last, after the record and assignments, and only when the item carried a password
        // field; unlike the other account endpoints this path has no "/U/" segment.
        newPassword.ifPresent(p -> {
            ObjectNode changePasswordRequest = ctx.objectMapper().createObjectNode();
            changePasswordRequest.put("newPassword", p);
            pfxService.post("accountmanager.changepassword/" + id, changePasswordRequest,
                    e -> new ProcessingException(item, "Failed to change password!", e));
        });
    }

    /**
     * Passed to update as the comparator. When the stored user has one of these four flags and the
     * incoming item lacks it, the item gets an explicit false. Leaving a flag out therefore clears
     * it instead of keeping the old value. The check works on the incoming item itself, then the
     * decision is left to updateExistingOnDiff over FIELDS_SIMPLE.
     */
    private ObjectNode compareItems(ObjectNode oldItem, ObjectNode newItem) {
        if(!oldItem.path("noSession").isMissingNode() && newItem.path("noSession").isMissingNode()) {
            newItem.put("noSession", false);
        }
        if(!oldItem.path("requireTFA").isMissingNode() && newItem.path("requireTFA").isMissingNode()) {
            newItem.put("requireTFA", false);
        }
        if(!oldItem.path("receiveAdminEmail").isMissingNode() && newItem.path("receiveAdminEmail").isMissingNode()) {
            newItem.put("receiveAdminEmail", false);
        }
        if(!oldItem.path("ssoOnly").isMissingNode() && newItem.path("ssoOnly").isMissingNode()) {
            newItem.put("ssoOnly", false);
        }
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(oldItem, newItem, TransformUser.FIELDS_SIMPLE);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init();

        BusinessKey businessKey = TransformUser.businessKey(item);
        ObjectNode existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/U", existing, new MapAuthorizationFailure(
                    e -> new ProcessingException(getClass().getSimpleName(),
                            "Unable to delete user: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
