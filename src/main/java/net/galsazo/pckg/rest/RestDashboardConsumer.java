/*
 * Writes dashboards to the server. It creates items whose business key is not among the dashboards
 * fetched at first use, updates the others, and deletes matching ones on request. Before a
 * dashboard is sent or compared, it passes through a restifier that resolves configuration inputs
 * against server entities and folds the configuration field. When the partition version is
 * 15.0.0-SNAPSHOT or newer, the restifier also converts folders to tree node ids. The two version
 * flags set in init drive solveVersionsCompatibility and getFieldsToCompare, which add or drop
 * logicless, folder, category, nodeId and metaDescription.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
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
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.FolderToNodeId;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeConfiguration;
import net.galsazo.pckg.rest.transform.RestifyConfiguration;
import net.galsazo.pckg.transform.TransformDashboard;
import net.galsazo.pckg.utils.DeploymentUtils;
import net.galsazo.pckg.utils.VersionUtils;

public class RestDashboardConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    private final PfxClient pfxClient;

    /**
     * Null until init finishes. It doubles as the marker that restifier and both version flags
     * have been set, so those must be read only after init.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    private Function<ObjectNode, ObjectNode> restifier = null;
    /**
     * Built lazily on the first update, because it needs ctx. It converts a server dashboard back
     * to the incoming shape, with configuration unfolded and inputs normalized, so both sides go
     * through the same restifier in compareItems.
     */
    private Function<ObjectNode, ObjectNode> normalizer;
    /**
     * True from partition version 15.0.0-SNAPSHOT on. It enables the folder conversion, the
     * logicless default and comparing nodeId.
     */
    private boolean supportsNewDashboards;
    /**
     * True from 16.0.0-SNAPSHOT on. Category then leaves the compared fields and metaDescription
     * stays.
     */
    private boolean isVersionWithoutCategory;

    public RestDashboardConsumer(PfxClient client) {
        this.pfxClient = client;
        this.pfxService = client.getCommonService();
    }

    private void init(ProcessingContext ctx) {
        if (this.existingItems == null) {
            // The fetch fills a local map, and the field is assigned only after the fetch
            // succeeds. If it throws, the field stays null and the next call retries the whole
            // init.
            final Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            pfxService.fetch("fetch/DB", e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch dashboards!", e))
                    .forEach(item -> existingItems.put(TransformDashboard.businessKey(item), item));

            this.existingItems = existingItems;
            // Built here rather than in the constructor because EntityLookup.forConsumer and
            // FoldField both need ctx.
            this.restifier = RestifyConfiguration.restifyInputs(EntityLookup.forConsumer(ctx, pfxService), ctx, TransformDashboard.DESCRIPTOR)
                    .andThen(new FoldField(ctx, "configuration"));
            // Example: with supportsNewDashboards true and isVersionWithoutCategory false,
            // getFieldsToCompare keeps logicless, adds nodeId, keeps category and removes
            // metaDescription.
            this.supportsNewDashboards = VersionUtils.isSameOrNewer(pfxService.getPartitionVersion(), "15.0.0-SNAPSHOT");
            this.isVersionWithoutCategory = VersionUtils.isSameOrNewer(pfxService.getPartitionVersion(), "16.0.0-SNAPSHOT");

            if (supportsNewDashboards) {
                // The folder tree is read once, here, through a new RestDashboardSupplier.
                // FolderToNodeId runs last, after the configuration has been folded.
                this.restifier = this.restifier.andThen(
                        new FolderToNodeId(new RestDashboardSupplier(pfxClient).readAllFolders(), pfxService, "treemanager.addtreenode/DBTREE")
                );
            }
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);
        // The lookup uses the item as received, before any restifier or version adjustment.
        ObjectNode existing = existingItems.get(TransformDashboard.businessKey(item));
        if (existing == null) {
            createItem(ctx, item);
        } else {
            if (normalizer == null) {
                normalizer = new UnfoldField(ctx, "configuration").andThen(NormalizeConfiguration.normalizeInputs(EntityLookup.forConsumer(ctx, pfxService), ctx));
            }
            // From here on, existing refers to the normalized result, and that is what updateItem
            // and compareItems work with.
            existing = normalizer.apply(existing);

            updateItem(ctx, existing, item);
        }
    }

    /**
     * Mutates item in place. For example, with neither flag set,
     * {"folder":"Sales","logicless":true,"metaDescription":"m"} becomes {"category":"Sales"}. With
     * only supportsNewDashboards set, a missing logicless becomes false and metaDescription is
     * still removed.
     */
    private void solveVersionsCompatibility(ProcessingContext ctx, ObjectNode item) {
        // Only warns, and leaves category in place, when a new-style partition receives an item
        // that has category but no folder.
        if (shouldLogDashboardWarning(item)) {
            ctx.warn(item, "Dashboard with 'category' field detected, use folders structure with 'folder' field on dashboard object", null);
        }
        if (shouldAddDefaultLogiclessValue(item)) {
            item.put("logicless", false);
        }
        if (shouldRemove15_0Fields()) {
            // On older partitions, the folder value overwrites any category already present, and
            // logicless is dropped whether or not a folder existed.
            final JsonNode folderNode = item.remove("folder");
            if (folderNode != null)
                item.put("category", folderNode.asText());
            item.remove("logicless");
        }
        if (shouldRemove16_0Fields()) {
            item.remove("metaDescription");
        }
    }

    /**
     * Category is dropped from the compared fields only from 16.0.0-SNAPSHOT on.
     */
    private boolean shouldRemoveCategoryField() {
        return isVersionWithoutCategory;
    }

    private boolean shouldAddDefaultLogiclessValue(ObjectNode item) {
        return this.supportsNewDashboards && item.path("logicless").isMissingNode();
    }

    private boolean shouldRemove15_0Fields() {
        return !this.supportsNewDashboards;
    }

    private boolean shouldRemove16_0Fields() {
        return !this.isVersionWithoutCategory;
    }

    private boolean shouldLogDashboardWarning(ObjectNode item) {
        return supportsNewDashboards && item.path("folder").isMissingNode() && !item.path("category").isMissingNode();
    }

    private ObjectNode compareItems(ProcessingContext ctx, ObjectNode existingItem, ObjectNode newItem) {
        // When the server copy has hide or dynamicInputs and the new item omits them, they are set
        // to false on newItem, so an omitted flag compares as false rather than as missing.
        if (!existingItem.path("hide").isMissingNode() && newItem.path("hide").isMissingNode()) {
            newItem.put("hide", false);
        }
        if (!existingItem.path("dynamicInputs").isMissingNode() && newItem.path("dynamicInputs").isMissingNode()) {
            newItem.put("dynamicInputs", false);
        }
        // Only newItem gets the version adjustments; existingItem comes from the server and is
        // normalized already.
        solveVersionsCompatibility(ctx, newItem);

        final ArrayList<String> fieldsToCompare = getFieldsToCompare();
        // Each side goes through restifier separately, so FolderToNodeId and FoldField run on both
        // before the fields are compared.
        final List<String> diff = ObjectNodeEquivalence.INSTANCE.differentFields(
                restifier.apply(existingItem), restifier.apply(newItem), fieldsToCompare);

        // Returns null when no compared field differs.
        if (diff.isEmpty())
            return null;

        // The result holds the existing typedId plus every compared field taken from newItem, not
        // only the differing ones. Jackson stores a field missing from newItem as JSON null.
        final ObjectNode retVal = newItem.objectNode();
        ProcessingMarkers.copyField(existingItem, retVal, "typedId");
        fieldsToCompare.forEach(name -> retVal.set(name, newItem.get(name)));
        return retVal;
    }

    private ArrayList<String> getFieldsToCompare() {
        // Works on a copy so that the shared TransformDashboard.FIELDS_Dashboard list is never
        // modified. Folder is always removed; on new-style partitions nodeId is compared instead.
        final ArrayList<String> fieldsToCompare = new ArrayList<>(TransformDashboard.FIELDS_Dashboard);
        if (shouldRemove15_0Fields())
            fieldsToCompare.remove("logicless");
        else
            fieldsToCompare.add("nodeId");
        if (shouldRemoveCategoryField())
            fieldsToCompare.remove("category");
        if (shouldRemove16_0Fields())
            fieldsToCompare.remove("metaDescription");
        fieldsToCompare.remove("folder");

        return fieldsToCompare;
    }

    private void createItem(ProcessingContext ctx, ObjectNode item) {
        // When restifier returns null, nothing is sent and no error is raised.
        final ObjectNode x = restifier.apply(item);
        if (x != null) {
            // The version fixes apply to the restified copy x, after folding and folder
            // conversion.
            solveVersionsCompatibility(ctx, x);
            pfxService.add("add/DB", x, e -> new ProcessingException(x, "Unable to create dashboard", e));
        }
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // Same rule as the other consumers: the typedId needs a dot, and only the part before it
        // is used in the update path.
        final String typedId = existing.path("typedId").asText();
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        pfxService.update("update/DB/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
                (o1, o2) -> compareItems(ctx, o1, o2),
                e -> new ProcessingException(item, "Unable to update dashboard", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode formula) {
        init(ctx);
        BusinessKey businessKey = TransformDashboard.businessKey(formula);
        final var existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/DB", existing, new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete dashboard: " + businessKey, e)));
            return true;
        }
        return false;
    }
}
