/*
 * Synchronises the attributes of one owning object with the server. acceptData fetches the current
 * attributes, builds maps keyed by fieldName from the fetched and the supplied ones, and then
 * creates, updates or deletes each attribute through abstract methods implemented by subclasses.
 * Fetched attributes are unfolded and normalised before comparison, and supplied ones are
 * normalised too; values sent to the server are converted back with RestFieldValueOptions and then
 * folded. Results become process markers on the supplied attribute nodes, and deletions are
 * recorded under a DELETED object in the owner's process field. deleteData deletes every fetched
 * attribute.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;
import net.galsazo.pckg.rest.transform.RestFieldValueOptions;

import org.apache.commons.lang3.StringUtils;

public abstract class RestAttributeConsumer implements BasicConsumer, DeleteConsumer {
    /**
     * The server message that triggers exactly one refetch-and-retry in updateWithRetry.
     */
    private static final String VERSION_CONFLICT_MESSAGE = "version: Version conflict: newer version exists";
    protected PfxCommonService pfxService;

    protected RestAttributeConsumer(PfxClient client) {
        this(client.getCommonService());
    }

    protected RestAttributeConsumer(PfxCommonService pfxService) {
        this.pfxService = pfxService;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode attrNode) {
        // fieldValueOptions and labelTranslations are folded for the server; the reverse unfolds
        // fetched data. All helpers are built anew per call for this ctx.
        FoldField foldFields = new FoldField(ctx, "fieldValueOptions", "labelTranslations");
        UnfoldField unfoldFields = foldFields.reverse();
        EntityLookup entityLookup = EntityLookup.forConsumer(ctx, pfxService);
        NormalizeFieldValueOptions normalizeFieldValueOptions = new NormalizeFieldValueOptions(ctx, entityLookup);
        RestFieldValueOptions restFieldValueOptions = new RestFieldValueOptions(ctx, entityLookup);
        // RestFieldValueOptions runs first, then folding.
        UnaryOperator<ObjectNode> toRestValueTransformation = x -> foldFields.apply(restFieldValueOptions.apply(x));

        Iterable<ObjectNode> fetched = fetchAttributes(ctx, attrNode);

        // oldMap is a mutable HashMap; matched entries are removed from it, so whatever remains
        // after the loop gets deleted.
        Map<String, ObjectNode> oldMap = getOldData(fetched, unfoldFields, normalizeFieldValueOptions);
        Map<String, ObjectNode> newMap = getNewData(attrNode);

        for (Entry<String, ObjectNode> entry : newMap.entrySet()) {
            ObjectNode oldVal = oldMap.remove(entry.getKey());
            ObjectNode newVal = entry.getValue();
            newVal = normalizeFieldValueOptions.apply(newVal);
            ObjectNode retVal;
            if (oldVal == null) {
                // create:
                retVal = foldFields.applyFolded(restFieldValueOptions.apply(newVal),
                        folded -> createAttribute(ctx, folded, entry));
            } else {
                // Only for updates: the first other old attribute with the same label is deleted
                // before this update. For example, with old f1 labelled "Price" and f2 labelled
                // "Cost", a supplied f2 labelled "Price" deletes f1. Missing labels compare as
                // empty strings, so they match each other.
                String newLabel = newVal.path("label").asText("");
                Optional<Entry<String, ObjectNode>> labelConflict = oldMap.entrySet().stream()
                        .filter(x -> x.getValue() != oldVal && x.getValue().path("label").asText("").equals(newLabel))
                        .findFirst();
                if (labelConflict.isPresent()) {
                    // delete old field with same label
                    Entry<String, ObjectNode> toDelete = labelConflict.get();
                    oldMap.remove(toDelete.getKey());
                    deleteAttribute(ctx, foldFields.apply(toDelete.getValue()), toDelete);
                }
                retVal = updateWithRetry(ctx, oldVal, newVal, attrNode, entry, toRestValueTransformation);
            }
            // The action is copied from the subclass result; the target id is set only when that
            // result carries a typedId.
            ProcessingMarkers.setAction(newVal, ProcessingMarkers.getAction(retVal));
            JsonNode typedId = retVal.path("typedId");
            if (!typedId.isMissingNode()) {
                ProcessingMarkers.setTargetId(newVal, typedId.asLong());
            }
        }

        // The DELETED object is created even when nothing remains to delete, and putObject
        // replaces any earlier one.
        ObjectNode deleted = ProcessingMarkers.processField(attrNode).putObject("DELETED");

        // remaining ones are considered to be deleted as well:
        for (Entry<String, ObjectNode> entry : oldMap.entrySet()) {
            ObjectNode value = entry.getValue();
            ObjectNode retVal = deleteAttribute(ctx, foldFields.apply(value), entry);
            deleted.set(entry.getKey(), retVal);
        }
    }

    private static Map<String, ObjectNode> getNewData(ObjectNode attrNode) {
        // Each supplied attribute node is modified in place to carry its map key as fieldName; a
        // non-object entry fails on the cast.
        Iterable<ObjectNode> supplied = () ->
                new TransformingIterator<>(attrNode.path("attributes").fields(), x -> {
                    ObjectNode retVal = (ObjectNode) x.getValue();
                    retVal.put("fieldName", x.getKey());
                    return retVal;
                });
        // Entries with an empty name are skipped; on duplicate names the first one is kept.
        return StreamSupport.stream(supplied.spliterator(), false)
                .filter(o -> !o.path("fieldName").asText("").isEmpty())
                .peek(ProcessingMarkers::processField)
                .collect(Collectors.toMap(o -> o.path("fieldName").asText(""), o -> o, (u, v) -> u, HashMap::new));
    }

    private static Map<String, ObjectNode> getOldData(Iterable<ObjectNode> fetched,
                                                      UnfoldField unfoldFields,
                                                      NormalizeFieldValueOptions normalizeFieldValueOptions) {
        return StreamSupport.stream(fetched.spliterator(), false)
                .filter(o -> !o.path("fieldName").asText("").isEmpty())
                .map(unfoldFields)
                .peek(o -> {
                    // An object-valued fetchUrl_target is flagged as unresolved before
                    // normalisation runs.
                    if (o.path("fieldValueOptions").path("fetchUrl_target").isObject()) {
                        ((ObjectNode) o.path("fieldValueOptions")).put("fetchUrl_target_unresolved", true);
                    }
                })
                .map(normalizeFieldValueOptions)
                .peek(ProcessingMarkers::processField)
                .collect(Collectors.toMap(o -> o.path("fieldName").asText(""), o -> o, (u, v) -> u, HashMap::new));
    }


    /**
     * Retries once, and only on a version conflict: it refetches, finds the attribute by typedId
     * (IllegalStateException if it is gone) and updates again. A second failure, or any other
     * error, propagates.
     */
    private ObjectNode updateWithRetry(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal,
                                       ObjectNode attrNode, Entry<String, ObjectNode> entry,
                                       UnaryOperator<ObjectNode> transformToRestValue) {
        try {
            return updateAttribute(ctx, oldVal, newVal, entry, transformToRestValue);
        } catch (ProcessingException ex) {
            if (ex.getServerMessages().contains(VERSION_CONFLICT_MESSAGE)) {
                // fetch old data again and repeat the update
                ctx.warn(newVal, "Version conflict occurred, going to retry update", ex);
                ObjectNode freshEntity = StreamSupport.stream(fetchAttributes(ctx, attrNode).spliterator(), false)
                        .filter(i -> i.path("typedId").asText().equals(oldVal.path("typedId").asText()))
                        .findAny()
                        .orElseThrow(IllegalStateException::new);
                return updateAttribute(ctx, freshEntity, newVal, entry, transformToRestValue);
            }
            throw ex;
        }
    }

    /**
     * Deletes every fetched attribute that has a non-empty fieldName. The DELETED object is
     * created only on the first deletion, so the method returns true only if at least one
     * attribute was deleted.
     */
    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode attrNode) {
        Iterable<ObjectNode> fetched = fetchAttributes(ctx, attrNode);

        ObjectNode deleted = null;
        for (ObjectNode attr : fetched) {
            String fieldName = attr.path("fieldName").asText();
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }

            Entry<String, ObjectNode> entry = Maps.immutableEntry(fieldName, attr);

            ProcessingMarkers.processField(attr);

            ObjectNode retVal = deleteAttribute(ctx, attr, entry);
            if (deleted == null) {
                deleted = ProcessingMarkers.processField(attrNode).putObject("DELETED");
            }
            // Keys under DELETED go through businessKey, which subclasses may override; acceptData
            // uses the raw field name instead.
            deleted.set(businessKey(fieldName), retVal);
        }

        return deleted != null;
    }

    /**
     * Identity by default; only deleteData uses it.
     */
    protected String businessKey(String fieldName) {
        return fieldName;
    }

    // methods implemented in subclasses:
    protected abstract Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrNode);

    /**
     * Receives the folded REST value; its result is read for the action marker and the typedId.
     */
    protected abstract ObjectNode createAttribute(ProcessingContext ctx, ObjectNode folded, Entry<String, ObjectNode> entry);

    protected abstract ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Entry<String, ObjectNode> entry,
                                                  UnaryOperator<ObjectNode> transformToRestValue);

    /**
     * Its result is stored under DELETED with the attribute's key.
     */
    protected abstract ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode attr, Entry<String, ObjectNode> entry);
}
