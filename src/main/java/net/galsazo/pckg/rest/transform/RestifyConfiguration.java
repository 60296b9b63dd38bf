/*
 * Builds functions that rewrite the pricingParameter and DMDIMFILTER collection references in an
 * item's configuration input lists into lookup-table ids and URLs. Each function walks one list,
 * resolves each reference through the entity lookup and adds every match to the lookup cache. The
 * first reference that cannot be resolved marks the whole item SKIP, logs a warning and makes the
 * function return null. Inputs rewritten before that point keep their in-place edits.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public final class RestifyConfiguration {

    private RestifyConfiguration() {}

    /**
     * Processes feederInputParams, then inputParams, then mappingParams under calculationConfig. A
     * null result from an earlier stage is passed on, and each later stage returns null at once
     * without touching its list.
     */
    public static Function<ObjectNode, ObjectNode> restifyCalculationConfig(EntityLookup lookup, ProcessingContext ctx, TypeDescriptor descriptor) {
        return restifyInputs("calculationConfig", lookup, ctx, "feederInputParams", descriptor)
                .andThen(restifyInputs("calculationConfig", lookup, ctx, "inputParams", descriptor))
                .andThen(restifyInputs("calculationConfig", lookup, ctx, "mappingParams", descriptor));
    }

    public static Function<ObjectNode, ObjectNode> restifyInputs(EntityLookup lookup, ProcessingContext ctx, TypeDescriptor descriptor) {
        return restifyInputs("configuration", lookup, ctx, "inputs", descriptor);
    }

    public static Function<ObjectNode, ObjectNode> restifyHeaderInputs(EntityLookup lookup, ProcessingContext ctx, TypeDescriptor descriptor) {
        return restifyInputs("configuration", lookup, ctx, "headerInputs", descriptor);
    }

    /**
     * When the configuration field or the list is absent, path() gives a missing node, which
     * iterates as empty, so the item is returned unchanged.
     */
    private static Function<ObjectNode, ObjectNode> restifyInputs(String configurationFieldName, EntityLookup lookup, ProcessingContext ctx, String inputsNodeName, TypeDescriptor descriptor) {
        return item -> {
            if (item == null) {
                return null;
            }

            Iterable<JsonNode> inputs = item.path(configurationFieldName).path(inputsNodeName);

            for (JsonNode node : inputs) {
                JsonNode pricingParameter = node.path("pricingParameter");
                if (pricingParameter.isObject()) {
                    // Pricing parameters are always looked up under type code "LT", and the first
                    // match is used.
                    Iterator<ObjectNode> matches = lookup.byBusinessKey("LT", (ObjectNode) pricingParameter).iterator();
                    if (!matches.hasNext()) {
                        var bk = descriptor.businessKey(item);
                        ctx.warn(item, bk, String.format("%s '%s' must be skipped, the referenced pricing parameter '%s' does not exist!", descriptor.getName(), bk, pricingParameter), null);
                        ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
                        return null;
                    }
                    ObjectNode matched = matches.next();
                    // Example: if SetupSourceId derives 42 from the match's typedId, the input
                    // gets lookupTableId "42" and url "/lookuptablemanager.fetch/42".
                    String lookupTableId = SetupSourceId.getIdFromTypedId(matched).toString();
                    ObjectNode input = (ObjectNode) node;
                    input.put("lookupTableId", lookupTableId);
                    input.put("url", "/lookuptablemanager.fetch/" + lookupTableId);
                    input.remove("pricingParameter");
                    lookup.getCache().addOrUpdateEntry(matched);
                }
                // An input that has both a pricingParameter and type DMDIMFILTER gets both
                // rewrites, in this order.
                if (node.path("type").asText("").equals("DMDIMFILTER")) {
                    JsonNode typeTarget = node.path("type_target");
                    if (typeTarget.isObject()) {
                        Iterator<ObjectNode> matches = lookup.byBusinessKey((ObjectNode) typeTarget.path("collection")).iterator();
                        if (matches.hasNext()) {
                            ObjectNode matched = matches.next();
                            // The url is the collection's typedId, a slash and the field name. A
                            // match without a typedId gives "ID.INVALID/..." and an empty field
                            // leaves a trailing slash.
                            String typedId = matched.path("typedId").asText("ID.INVALID");
                            ObjectNode input = (ObjectNode) node;
                            input.put("url", typedId + "/" + typeTarget.path("field").asText(""));
                            input.remove("type_target");
                            lookup.getCache().addOrUpdateEntry(matched);
                        } else {
                            var bk = descriptor.businessKey(item);
                            ctx.warn(item, bk, String.format("%s '%s' must be skipped, the referenced collection '%s' does not exist!", descriptor.getName(), bk, typeTarget.path("collection")), null);
                            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
                            return null;
                        }
                    }
                }
            }

            return item;
        };
    }

}
