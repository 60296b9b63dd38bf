/*
 * Creates, updates or deletes action item types on the server so that they match the incoming
 * objects. On first use, a single fetch of all existing items is indexed by business key. Each
 * accepted object is then either added, or diffed against its indexed copy and updated. Delete
 * requests remove the indexed match. The index is filled only in init, which acceptData and
 * deleteData both call first, and it is never refreshed afterwards, so all later calls on the same
 * instance see that first snapshot.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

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
import net.galsazo.pckg.transform.TransformActionItemType;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestActionItemTypeConsumer implements BasicConsumer, DeleteConsumer {
    private final PfxCommonService pfxService;

    /**
     * Null means not loaded yet; init assigns the map once and never reassigns it.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;

    public RestActionItemTypeConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException if two fetched items produce the same
            // business key.
            existingItems = StreamSupport
                    .stream(pfxService.fetch("fetch/AIT",
                            e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch action item types.", e)
                    ).spliterator(), false
                    ).collect(Collectors.toMap(TransformActionItemType.DESCRIPTOR::businessKey, Function.identity()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();
        // The key is derived with the same descriptor used to build the index, so incoming objects
        // line up with fetched ones.
        ObjectNode existing = existingItems.get(TransformActionItemType.DESCRIPTOR.businessKey(obj));
        if (existing == null) {
            createItem(obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ObjectNode item) {
        pfxService.add("add/AIT", item,
                e -> new ProcessingException(item, "Unable to create action item type.", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // The typedId must contain a dot; the id sent in the path is the part before the first
        // one, e.g. "42.AIT" gives "update/AIT/42".
        String typedId = existing.path("typedId").asText();
        // uniqueName is removed from both sides, so it is neither compared nor sent; this also
        // changes the cached existing node.
        existing.remove("uniqueName");
        item.remove("uniqueName");
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        pfxService.update("update/AIT/" + typedId.substring(0, typedId.indexOf('.')),
                existing, item, this::compareItems,
                e -> new ProcessingException(item, "Unable to update action item type.", e)
        );
    }

    /**
     * Passed to update as the comparison callback, restricted to the fields in
     * TransformActionItemType.FIELDS_AIT.
     */
    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformActionItemType.FIELDS_AIT);
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        BusinessKey businessKey = TransformActionItemType.DESCRIPTOR.businessKey(obj);
        ObjectNode existing = existingItems.get(businessKey);
        // Returns true only when a matching item exists and the delete call was made; unknown keys
        // return false without contacting the server.
        if (existing != null) {
            pfxService.delete("delete/AIT", existing,
                    new MapAuthorizationFailure(e ->
                            new ProcessingException(getClass().getSimpleName(), "Unable to delete action item type: " + businessKey, e)
                    ));
            return true;
        }
        return false;
    }
}
