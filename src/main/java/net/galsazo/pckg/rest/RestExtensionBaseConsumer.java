/*
 * Keeps an extension definition and its attribute metadata in step with the backend. All extension
 * definitions live in one shared configuration node, fetched once and cached in the processing
 * context. A change to any extension rewrites the whole valueObject map and clears the cache, so
 * the next call fetches it again with its current version. acceptData first updates the
 * definition, then lets RestAttributeConsumer process the attributes through the fetch, create,
 * update and delete hooks overridden here; deleteData removes both the attributes and the
 * definition. The unique name of the last handled extension is kept for business keys.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.transform.TransformEntityAttribute;
import net.galsazo.pckg.transform.TransformExtension;
import net.galsazo.pckg.utils.DeploymentUtils;
import net.galsazo.pckg.utils.ExtensionConfigNodeSupplier;
import net.galsazo.pckg.utils.ExtensionType;

public abstract class RestExtensionBaseConsumer extends RestAttributeConsumer {

    /**
     * Fields dropped before comparing definitions: processing markers, the key itself and the
     * nested attribute list, which is handled separately.
     */
    private static final List<String> IGNORED_FIELDS = Arrays.asList("__PROC", "uniqueName", "attributes");

    private final ExtensionConfigNodeSupplier supplier;
    private final ExtensionType extensionType;
    /**
     * Set by acceptData and deleteData before delegating to the superclass, so businessKey can
     * label attribute messages with their extension.
     */
    private String lastAcceptedUniqueName = null;

    protected RestExtensionBaseConsumer(final PfxClient pfxService, ExtensionType extensionType) {
        super(pfxService);
        this.extensionType = extensionType;
        this.supplier = new ExtensionConfigNodeSupplier(pfxService.getCommonService(), extensionType);
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode attrNode) {
        final boolean shouldContinue = updateExtensions(ctx, attrNode);
        if (!shouldContinue) {
            // the extension is not to be updated, so its attributes are skipped as well
            ProcessingMarkers.setAction(attrNode, ProcessingMarkers.Action.SKIP);
            return;
        }

        final String uniqueName = attrNode.path("uniqueName").asText();
        this.lastAcceptedUniqueName = uniqueName;

        // Stamps every attribute with the extension's unique name, the same value fetchAttributes
        // filters on. A non-object element in attributes would fail the cast.
        attrNode.path("attributes").elements().forEachRemaining(x -> ((ObjectNode) x).put("name", uniqueName));
        super.acceptData(ctx, attrNode);
    }

    /**
     * Returns false only when the extension already exists and the do-not-update flag is set. In
     * every other case the attributes are still processed, even when the definition itself is
     * marked SKIP.
     */
    private boolean updateExtensions(ProcessingContext ctx, ObjectNode attrNode) {
        final String uniqueName = attrNode.get("uniqueName").asText();
        final ObjectNode config = getConfig(ctx);

        if (!config.path("valueObject").path(uniqueName).isMissingNode() && ctx.isDoNotUpdate()) {
            ctx.info(attrNode, this.extensionType.getDescriptor().businessKey(attrNode), "will not be updated because do not update flag is set.");
            return false;
        }

        // A missing previous entry yields an empty comparable node, so a new extension counts as
        // changed unless it has no retained fields.
        final ObjectNode previousExtension = comparableExtension(ctx, config.path("valueObject").path(uniqueName));
        final ObjectNode currentExtension = comparableExtension(ctx, attrNode);

        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, previousExtension, currentExtension);

        if (!ObjectNodeEquivalence.INSTANCE.equals(previousExtension, currentExtension)) {
            // Clears the cached configuration because the post below changes it; the next
            // getConfig call fetches it again.
            ctx.processingMap().put(extensionType.getConfigName(), null);

            final ObjectNode extensions;
            if (!config.path("valueObject").isObject()) {
                extensions = ctx.objectMapper().createObjectNode();
            } else {
                // When valueObject is an object, extensions is that node inside the cached config,
                // so the edit is made in place before the whole map is sent.
                extensions = (ObjectNode) config.path("valueObject");
            }

            final int numberBefore = previousExtension.path("numberOfAttributes").asInt(0);
            final int numberAfter = currentExtension.path("numberOfAttributes").asInt(0);
            // The attribute count is never changed directly. If the old count is positive and
            // differs, the old count is written back and a migration is requested after the save.
            // Example: before 6, after 8 keeps 6 and requests a move to type code plus 8. Before 0
            // keeps the incoming value and schedules nothing.
            final boolean isNumberOfAttributesChanged = numberBefore > 0 && numberBefore != numberAfter;
            if (isNumberOfAttributesChanged) {
                currentExtension.put("numberOfAttributes", numberBefore);
                attrNode.put("numberOfAttributes", numberBefore);
            }

            // Stores the filtered comparable form, not the raw input, so ignored and unretained
            // fields never reach the stored map.
            extensions.set(attrNode.path("uniqueName").asText(), currentExtension);

            ObjectNode request = ctx.objectMapper().createObjectNode();
            try {
                // The backend receives the whole extension map serialised as a JSON string, not as
                // a nested object.
                request.put("content", ctx.objectMapper().writeValueAsString(extensions));
            } catch (JsonProcessingException ignore) {
                throw new RuntimeException(ignore);
            }
            // The fetched version is sent back when present; otherwise the request carries no
            // version.
            if (!config.path("version").isMissingNode()) {
                request.set("version", config.path("version"));
            }

            this.pfxService.post(this.extensionType.getSetUrl(), request,
                    e -> new ProcessingException(attrNode, "Unable to update %s with '%s'!".formatted(this.extensionType.getTypeCode(), uniqueName), e));

            if (isNumberOfAttributesChanged) {
                requestChangeOfAttributes(ctx, uniqueName, numberBefore, numberAfter);
            }
        } else {
            ProcessingMarkers.setAction(attrNode, ProcessingMarkers.Action.SKIP);
        }
        return true;
    }

    private void requestChangeOfAttributes(ProcessingContext ctx, String extensionName, int before, int target) {
        final ObjectNode data = ctx.objectMapper().createObjectNode();
        data.put("extensionName", extensionName)
                .put("extensionTarget", this.extensionType.getTypeCode() + target);
        ObjectNode retVal = this.pfxService.add("configurationmanager.moveox", data,
                e -> new ProcessingException(this,
                        "Unable to schedule data migration of %s %s!".formatted(this.extensionType.getTypeCode(), extensionName), e));

        // A null response is read as another migration still running for this extension; a
        // response without typedId is logged as UNKNOWN.
        final String migrationTypedId = retVal == null ? null : retVal.path("typedId").asText("UNKNOWN");
        if (migrationTypedId == null) {
            ctx.warn(getClass().getSimpleName(), String.format("The number of attributes in the %s '%s' is requested to change from %d to %d. A data migration process for this extension cannot be scheduled, because another process for this extension is not finished yet.", this.extensionType.getTypeCode(), extensionName, before, target), null);
        } else {
            ctx.info(getClass().getSimpleName(), String.format("The number of attributes in the %s '%s' is requested to change from %d to %d. The new data migration process '%s' has been scheduled to move the extension data.", this.extensionType.getTypeCode(), extensionName, before, target, migrationTypedId));
        }
    }


    /**
     * Builds a node holding only comparable fields: ignored names are skipped, then RetainFields
     * keeps the FIELDS_CONFIG_PX set. Values are set by reference, not deep-copied. A missing node
     * has no fields and gives an empty object.
     */
    private ObjectNode comparableExtension(ProcessingContext ctx, JsonNode node) {
        final ObjectNode retVal = ctx.objectMapper().createObjectNode();
        node.fields().forEachRemaining(e -> {
            final String key = e.getKey();
            if (IGNORED_FIELDS.contains(key)) {
                return;
            }

            retVal.set(key, e.getValue());
        });

        return new RetainFields(ctx, TransformExtension.FIELDS_CONFIG_PX).apply(retVal);
    }

    private ObjectNode getConfig(ProcessingContext ctx) {
        // A null entry under the config name, including the one left by updates and deletes,
        // triggers a fetch through the supplier.
        ObjectNode config = (ObjectNode) ctx.get(extensionType.getConfigName());
        if (config == null) {
            JsonNode jsonNode = supplier.getConfigNode(ctx);
            // Any non-object response is replaced by an empty object, so callers can safely call
            // path on it.
            if (!jsonNode.isObject()) {
                config = ctx.objectMapper().createObjectNode();
            } else {
                config = (ObjectNode) jsonNode;
            }
            ctx.processingMap().put(extensionType.getConfigName(), config);
        }
        return config;
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrNode) {
        String uniqueName = attrNode.get("uniqueName").asText();
        // Filters on name equal to the unique name, the same value stamped into each attribute in
        // acceptData.
        final ObjectNode filter = ctx.objectMapper().createObjectNode().put("name", uniqueName);
        return this.pfxService.fetch(this.extensionType.getFetchUrl(), filter,
                e -> new ProcessingException(
                        attrNode,
                        "Failed to get extension attributes of %s '%s'!".formatted(this.extensionType.getTypeCode(), uniqueName), e)
        ).rowChunking();
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        return this.pfxService.add("add/" + this.extensionType.getAttributeTypeCode(), restValue, e -> new ProcessingException(
                entry.getValue(),
                "Unable to create %s attribute meta for %s".formatted(this.extensionType.getTypeCode(), entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, oldVal, newVal);
        // Sends only the FIELDS_AttributeMetaWithAgent fields that differ between old and new,
        // after DeploymentUtils may drop user-group fields from both.
        return this.pfxService.update("update/" + this.extensionType.getAttributeTypeCode(), oldVal, newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedFields(o, n, TransformEntityAttribute.FIELDS_AttributeMetaWithAgent)),
                e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to update %s attribute meta for %s".formatted(this.extensionType.getTypeCode(), entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        return this.pfxService.delete(
                "delete/" + this.extensionType.getAttributeTypeCode(), value,
                e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to delete %s attribute data for: %s".formatted(this.extensionType.getTypeCode(), entry.getKey()), e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode attrNode) {
        final String uniqueName = attrNode.path("uniqueName").asText();
        this.lastAcceptedUniqueName = uniqueName;

        attrNode.path("attributes").elements().forEachRemaining(x -> ((ObjectNode) x).put("name", uniqueName));

        // The non-short-circuit | makes both deletions run even when the attribute delete reports
        // true; the result is true if either removed something.
        return super.deleteData(ctx, attrNode) | deleteExtension(ctx, attrNode);
    }

    private boolean deleteExtension(ProcessingContext ctx, ObjectNode attrNode) {
        String uniqueName = attrNode.get("uniqueName").asText();
        final ObjectNode config = getConfig(ctx);

        final JsonNode previousExtension = config.path("valueObject").path(uniqueName);
        // only delete extension if it exists
        if (!previousExtension.isMissingNode()) {
            ctx.processingMap().put(extensionType.getConfigName(), null);

            final ObjectNode extensions;
            if (!config.path("valueObject").isObject()) {
                extensions = ctx.objectMapper().createObjectNode();
            } else {
                extensions = (ObjectNode) config.path("valueObject");
            }

            // Removed in place from the cached map, which is then sent as the complete new
            // content.
            extensions.remove(uniqueName);

            // The DELETED object in the processing field collects what was removed. It is created
            // on first use, or replaced if that key holds a non-object.
            JsonNode deleted = ProcessingMarkers.processField(attrNode).path("DELETED");
            if (!deleted.isObject()) {
                deleted = ProcessingMarkers.processField(attrNode).putObject("DELETED");
            }
            /* --- delete extension attributes START --- */
            ObjectNode request = ctx.objectMapper().createObjectNode();
            ObjectNode andCriterion = request.putObject("filterCriteria");
            //noinspection SpellCheckingInspection
            andCriterion.put("operator", "and");
            // Batch delete filter: an and-combined criteria list with the single condition name
            // equals the unique name, matching every data row of this extension.
            andCriterion.putArray("criteria").addObject().put("fieldName", "name").put("operator", "equals").put("value", uniqueName);
            this.pfxService.post("delete/" + this.extensionType.getTypeCode() + "/batch", request, e -> new ProcessingException(
                    attrNode,
                    "Unable to batch delete data of %s '%s'!".formatted(this.extensionType.getTypeCode(), uniqueName), e));
            ProcessingMarkers.setAction(attrNode, ProcessingMarkers.Action.DELETE);
            ((ObjectNode) deleted).set(uniqueName + " data", attrNode);
            /* --- delete extension attributes END --- */

            /* --- delete extension START --- */
            request = ctx.objectMapper().createObjectNode();
            try {
                request.put("content", ctx.objectMapper().writeValueAsString(extensions));
            } catch (JsonProcessingException ignore) {
                throw new RuntimeException(ignore);
            }
            if (!config.path("version").isMissingNode()) {
                request.set("version", config.path("version"));
            }

            this.pfxService.post(this.extensionType.getSetUrl(), request,
                    e -> new ProcessingException(attrNode, "Unable to delete %s '%s'!".formatted(this.extensionType.getTypeCode(), uniqueName), e));

            // The node ends up recorded twice under DELETED, as the data entry and as the
            // extension entry, both pointing at the same attrNode.
            ProcessingMarkers.setAction(attrNode, ProcessingMarkers.Action.DELETE);
            ((ObjectNode) deleted).set(uniqueName, attrNode);
            /* --- delete extension END --- */
            return true;
        }
        // With no config entry nothing is sent; the node is marked SKIP and false leaves the
        // overall result to the attribute deletion.
        ProcessingMarkers.setAction(attrNode, ProcessingMarkers.Action.SKIP);
        return false;
    }

    @Override
    protected String businessKey(String fieldName) {
        // Two-part key of extension name and field name; before any extension has been handled,
        // the name part is the text null.
        BusinessKey bk = new BusinessKeyBuilder(2)
                .add("uniqueName", String.valueOf(this.lastAcceptedUniqueName))
                .add("fieldName", fieldName).build();
        return bk.toString();
    }

}
