/*
 * When the context's keep-user-groups flag is set, removes the eight user-group permission fields
 * from both the existing node and the incoming item. Both nodes then lack these fields in whatever
 * comparison or update follows, and they are changed in place. When the flag is off, both nodes
 * are left untouched.
 */
package net.galsazo.pckg.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.ProcessingContext;

public final class DeploymentUtils {

    private static final List<String> USER_GROUP_FIELDS = ImmutableList
            .of("userGroupEdit",
                    "userGroupViewDetails",
                    "userGroupCanUseType",
                    "defaultUserGroupEdit",
                    "defaultUserGroupViewDetails",
                    "elementsUserGroupEdit",
                    "elementsUserGroupViewDetails",
                    "elementsUserGroupManage"
            );

    private DeploymentUtils() {
    }

    public static void ignoreUserGroupFieldsIfNeeded(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        if (ctx.isKeepUserGroups()) {
            // ObjectNode.remove with a collection drops every listed field that is present and
            // ignores the ones that are absent.
            existing.remove(USER_GROUP_FIELDS);
            item.remove(USER_GROUP_FIELDS);
        }
    }
}
