/*
 * Imports or deletes attributes that belong to a named related instance, resolving the instance
 * name in each incoming object to its ID before delegating. Subclasses supply the element that
 * holds the instance name, the attribute type code, the list of related instances and the field
 * that links an attribute to its instance. The name-to-ID map is built lazily by the first
 * acceptData or deleteData call and then reused for the consumer's lifetime. For each object, a
 * fresh nested RestAttributeConsumer bound to that ID performs the calls through "fetch/", "add/",
 * "update/" and "delete/" endpoints suffixed with the type code.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Map.Entry;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;
import net.galsazo.pckg.utils.PackagingUtils;

public abstract class RestInstanceRelatedAttributeConsumer implements BasicConsumer, DeleteConsumer {

    protected final PfxCommonService pfxService;
    private final PfxClient pfxClient;

    /**
     * Maps an instance's uniqueName to its parsed item ID; stays null until init runs.
     */
    private Map<String, Long> relatedInstances;

    protected RestInstanceRelatedAttributeConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.pfxClient = client;
    }

    /**
     * Built once, so related instances created on the server after the first call are not found by
     * this consumer.
     */
    private void init() {
        if (relatedInstances == null) {
            // Collectors.toMap throws IllegalStateException if two related instances share a
            // uniqueName.
            relatedInstances = StreamSupport.stream(getRelatedInstances().spliterator(), false)
                    .collect(Collectors.toMap(i -> i.path("uniqueName").asText(), PackagingUtils::parseItemId));
        }
    }

    /**
     * Key in each incoming object whose text is the related instance's unique name.
     */
    protected abstract String getElementName();
    protected abstract String getTypeCode();
    protected abstract Iterable<ObjectNode> getRelatedInstances();
    /**
     * Field written into filters and payloads to tie each attribute to the related instance's ID.
     */
    protected abstract String getRelatedInstanceFieldName();

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        // Must run before the lookup below, since relatedInstances is null until then.
        init();
        String relatedInstance = obj.path(getElementName()).asText();
        // An unknown or absent instance name gives null here, which leads to the warning branch
        // and no import.
        Long relatedInstanceId = relatedInstances.get(relatedInstance);
        if (relatedInstanceId != null) {
            // A new delegate per object keeps each instance's attribute state apart from the
            // others.
            new RestInstanceRelatedAttributesConsumer(pfxClient, relatedInstanceId, getTypeCode(), getRelatedInstanceFieldName()).acceptData(ctx, obj);
        } else {
            ctx.warn(getClass().getSimpleName(), "Unable to import attributes of '%s' %s, no such %s exist!".formatted(relatedInstance, getTypeCode(), getTypeCode()), null);
        }
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        init();

        String relatedInstance = obj.path(getElementName()).asText();

        // Stays false when the instance name cannot be resolved, so nothing is reported as
        // deleted.
        boolean someDeleted = false;
        Long relatedInstanceId = relatedInstances.get(relatedInstance);
        if (relatedInstanceId != null) {
            someDeleted = new RestInstanceRelatedAttributesConsumer(pfxClient, relatedInstanceId, getTypeCode(), getRelatedInstanceFieldName()).deleteData(ctx, obj);
        } else {
            ctx.warn(getClass().getSimpleName(), "Unable to delete attributes of '%s' %s, no such %s exist!".formatted(relatedInstance, getTypeCode(), getTypeCode()), null);
        }

        return someDeleted;
    }

    /**
     * Overrides the RestAttributeConsumer hooks so every fetch and write is scoped to one related
     * instance ID and one type code.
     */
    private static class RestInstanceRelatedAttributesConsumer extends RestAttributeConsumer {

        private final Long relatedInstanceId;
        private final String typeCode;
        private final String relatedInstanceFieldName;

        /**
         * @param relatedInstanceId ID of related instance
         * @param typeCode the type code of data to load, eg.g DFA (for DataFeedAttributes), DMA etc
         */
        public RestInstanceRelatedAttributesConsumer(PfxClient client, Long relatedInstanceId, String typeCode, String relatedInstanceFieldName) {
            super(client);
            this.relatedInstanceId = relatedInstanceId;
            this.typeCode = typeCode;
            this.relatedInstanceFieldName = relatedInstanceFieldName;
        }

        @Override
        protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
            // For example, field "dataFeedId" and ID 42 give the filter {"dataFeedId": 42},
            // limiting the fetch to that instance's attributes.
            ObjectNode filter = ctx.objectMapper().createObjectNode().put(relatedInstanceFieldName, relatedInstanceId);
            // chunk the responses so it's ready to go if there's lots of stuff
            return pfxService.fetch("fetch/" + typeCode, filter,
                    e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of attributes!", e)).rowChunking();
        }

        @Override
        protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Entry<String, ObjectNode> entry) {
            // Stamping the ID into the payload links the new attribute to its instance on the
            // server.
            restValue.put(relatedInstanceFieldName, relatedInstanceId);

            return pfxService.add("add/" + typeCode, restValue,
                    e -> new ProcessingException(entry.getValue(),
                            "Unable to create meta for %s".formatted(entry.getKey()), e));
        }

        @Override
        protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal,
                Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {

            newVal.put(relatedInstanceFieldName, relatedInstanceId);
            // The lambda keeps only the attribute meta fields that changed between old and new
            // values, then converts them with transformToRestValue.
            return pfxService.update("update/" + typeCode, oldVal, newVal,
                    (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                    e -> new ProcessingException(entry.getValue(),
                            "Unable to meta for %s".formatted(entry.getKey()), e));
        }

        @Override
        protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value,
                Entry<String, ObjectNode> entry) {

            // The ID is set on the value so the delete targets this instance's attribute.
            value.put(relatedInstanceFieldName, relatedInstanceId);
            return pfxService.delete("delete/" + typeCode, value,
                    e -> new ProcessingException(entry.getValue(), "Unable to delete meta for: %s".formatted(entry.getKey()), e));
        }

    }

}
