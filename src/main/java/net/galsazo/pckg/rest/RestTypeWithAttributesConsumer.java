/*
 * Creates, updates and deletes entities of one type together with their list of attribute
 * metadata, which is stored as a separate entity type linked by the parent's id. On first use,
 * init fetches all existing parents keyed by business key and all attribute metas grouped by their
 * parent id field. Both are kept for the lifetime of the consumer. acceptData removes the meta
 * array from the incoming object, adds or updates the parent, then reconciles the array against
 * the cached metas by field name. Subclasses supply type codes, field names, the business key
 * descriptor and a modifier through the abstract methods.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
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
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformEntityAttribute;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.DeploymentUtils;

public abstract class RestTypeWithAttributesConsumer implements BasicConsumer, DeleteConsumer {
    protected final PfxCommonService pfxService;
    /**
     * Filled once by init and not refreshed afterwards, so items this consumer later creates or
     * deletes are not reflected in it.
     */
    protected Map<BusinessKey, ObjectNode> existingItems;
    /**
     * Maps a parent id, read from the base item id field, to the attribute metas stored for that
     * parent.
     */
    protected Map<String, List<ObjectNode>> mplAttributeMetas;
    protected final EntityLookup entityLookup;

    protected RestTypeWithAttributesConsumer(PfxClient client) {
        pfxService = client.getCommonService();
        entityLookup = new EntityLookup(pfxService);
    }

    /**
     * Each cache is fetched at most once, on the first acceptData or deleteData call. Fetches get
     * a mapper that wraps failures in a ProcessingException naming this class. Collectors.toMap
     * throws IllegalStateException if two fetched items share a business key.
     */
    private void init() {
        if (existingItems == null) {
            existingItems = StreamSupport.stream(pfxService.fetch("fetch/" + getTypeCode(),
                            e -> new ProcessingException(getClass().getSimpleName(),
                                    "Unable to fetch " + getTypeCode(), e)).spliterator(), false)
                    .collect(Collectors.toMap(getTypeDescriptor()::businessKey, Function.identity()));
        }

        if (mplAttributeMetas == null) {
            mplAttributeMetas = StreamSupport.stream(pfxService.fetch("fetch/" + getAttributesTypeCode(),
                            e -> new ProcessingException(getClass().getSimpleName(),
                                    "Unable to fetch " + getAttributesTypeCode(), e)).spliterator(), false)
                    .collect(Collectors.groupingBy(i -> i.path(getBaseItemIdField()).asText()));
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        init();

        // The business key is computed before the modifier runs, so the lookup uses the object as
        // received.
        var existing = existingItems.get(getTypeDescriptor().businessKey(obj));

        // The modifier can change obj in place before it is sent, and it runs for both create and
        // update.
        getModifierFunction().accept(ctx, obj);

        if (existing == null) {
            createItem(ctx, obj);
        } else {
            updateItem(ctx, existing, obj);
        }
    }

    private void createItem(ProcessingContext ctx, ObjectNode item) {
        // Detaches the attribute meta array so it is not sent with the parent. A non-array value
        // makes the cast throw ClassCastException. An absent field gives null, which
        // processAttributeMeta skips.
        var attributeMeta = (ArrayNode) item.remove(getAttributeMetaFieldName());

        ObjectNode newItem = pfxService.add("add/" + getTypeCode(), item,
                e -> new ProcessingException(item, "Unable to create " + getTypeCode(), e));
        // The new parent's id is known only after the add, so its metas are written afterwards
        // using the id from the returned item.
        processAttributeMeta(ctx, attributeMeta, getBaseItemId(newItem));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        String priceListId = getBaseItemId(existing);
        var attributeMeta = (ArrayNode) item.remove(getAttributeMetaFieldName());

        // Runs before the update call, so whatever it changes in item or existing is part of the
        // comparison.
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, item);
        pfxService.update("update/" + getTypeCode() + "/" + priceListId, existing, item,
                this::compareItems, e -> new ProcessingException(item, "Unable to update " + getTypeCode(), e));
        // Metas are reconciled after the parent update, using the id taken from the existing
        // parent.
        processAttributeMeta(ctx, attributeMeta, priceListId);
    }

    /**
     * Takes the text before the first dot of typedId, so "123.AB" gives "123". A typedId with no
     * dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    private static String getBaseItemId(ObjectNode existing) {
        String typedId = existing.path("typedId").asText();
        return typedId.substring(0, typedId.indexOf('.'));
    }

    private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
        // Works on a copy so the subclass's list is not modified. The attribute meta field is
        // dropped because metas are reconciled separately.
        var fieldsToCompare = new ArrayList<>(getFieldsToCompare());
        fieldsToCompare.remove(getAttributeMetaFieldName());
        return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, fieldsToCompare);
    }


    private void processAttributeMeta(ProcessingContext ctx, ArrayNode attributeMeta, String priceListId) {
        // A null array means the item had no attribute meta field, and all existing metas are left
        // as they are. An empty array instead deletes them all below.
        if (attributeMeta == null)
            return;

        // Indexes the parent's cached metas by fieldName. A parent with no metas gives an empty
        // map, and two cached metas with the same fieldName make toMap throw
        // IllegalStateException.
        Map<String, ObjectNode> existingAttributeMetas = mplAttributeMetas.getOrDefault(priceListId, new ArrayList<>())
                .stream().collect(Collectors.toMap(i -> i.get("fieldName").asText(), Function.identity()));

        // Each outgoing meta is passed through FoldField on fieldValueOptions and
        // labelTranslations, then tagged with the parent id in the base item id field.
        Function<ObjectNode, ObjectNode> normalizer = new FoldField(ctx, "fieldValueOptions", "labelTranslations")
                .andThen(i -> i.put(getBaseItemIdField(), priceListId));

        for (JsonNode meta : attributeMeta) {
            String fieldName = meta.get("fieldName").asText();
            if (existingAttributeMetas.containsKey(fieldName)) {
                pfxService.update("update/" + getAttributesTypeCode(), existingAttributeMetas.get(fieldName), normalizer.apply((ObjectNode) meta),
                        (existingItem, newItem) -> ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformEntityAttribute.FIELDS_AttributeMeta),
                        new MapAuthorizationFailure(e ->  new ProcessingException(getClass().getSimpleName(), "Unable to update " + getAttributesTypeCode(), e)));
            } else {
                pfxService.add("add/" + getAttributesTypeCode(), normalizer.apply((ObjectNode) meta),
                        new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to add " + getAttributesTypeCode(), e)));
            }
            // Removing each handled name leaves only the metas missing from the incoming array,
            // and those are deleted below.
            existingAttributeMetas.remove(fieldName);
        }
        // Example: with cached metas a and b and incoming a and c, a is updated, c is added and b
        // is deleted.
        existingAttributeMetas.forEach((k, v) -> pfxService.delete("delete/" + getAttributesTypeCode(), v,
                new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete " + getAttributesTypeCode(), e))));
    }

    /**
     * Returns true when a cached item has this business key and its delete was issued, and false
     * otherwise. The cache entry and the item's attribute metas are left untouched here.
     */
    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();
        BusinessKey businessKey = getTypeDescriptor().businessKey(obj);
        var existing = existingItems.get(businessKey);
        if (existing != null) {
            pfxService.delete("delete/" + getTypeCode(), existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete " + getTypeCode() + ": " + businessKey, e)));
            return true;
        }
        return false;
    }

    /**
     * Subclass hooks. The two type codes form the REST paths for parents and metas,
     * getBaseItemIdField names the meta field holding the parent id, and getAttributeMetaFieldName
     * names the item field that carries the meta array.
     */
    public abstract  String getTypeCode();
    public abstract String getAttributesTypeCode();
    public abstract List<String> getFieldsToCompare();
    public abstract  String getBaseItemIdField();
    public abstract String getAttributeMetaFieldName();
    public abstract TypeDescriptor getTypeDescriptor();
    public abstract BiConsumer<ProcessingContext, ObjectNode> getModifierFunction();
}
