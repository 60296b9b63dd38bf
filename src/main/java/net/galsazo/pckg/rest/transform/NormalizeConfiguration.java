/*
 * Builds JSON transforms that rewrite references inside configuration input arrays into business
 * keys found through EntityLookup. Each public factory picks a configuration field and one or more
 * input array names, then delegates to the private normalizeInputs. The function that
 * normalizeInputs returns walks that array and, for each input, rewrites lookup-table ids and
 * DMDIMFILTER urls. Every resolved target is added to the lookup's cache. Every unresolved
 * reference is reported through the ProcessingContext as a warning, and the input is left as it
 * was.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.rest.EntityLookup;

public final class NormalizeConfiguration {
    /**
     * Splits a DM filter url into a typed id and a field name, for example "123.DM/region" gives
     * group 1 "123.DM" and group 2 "region"; a url without a slash or without the
     * digits-dot-uppercase head does not match and is skipped.
     */
    private static final Pattern DMDIM_FILTER_URL = Pattern.compile("^([0-9]+\\.[A-Z]+)/(.+)$");
    private static final String NORMALIZE_DM_URL_WARN_MESSAGE = "Unable to normalize input (name: '%s', label: '%s', type: DM), no target found with typedId '%s'";
    private static final String NORMALIZE_LT_URL_WARN_MESSAGE = "Unable to normalize input (name: '%s', label: '%s', type: LT), no lookup table found for id '%s'";
    public static final String CONFIGURATION_FIELD = "configuration";
    public static final String CALCULATION_CONFIGURATION_FIELD = "calculationConfig";

    private NormalizeConfiguration() {
    }

    public static Function<ObjectNode, ObjectNode> normalizeCalculationConfig(EntityLookup lookup, ProcessingContext ctx) {
        // Runs feederInputParams, then inputParams, then mappingParams under calculationConfig;
        // each step returns the same item, and a null item stays null through the whole chain.
        return normalizeInputs(CALCULATION_CONFIGURATION_FIELD, lookup, ctx, "feederInputParams")
                .andThen(normalizeInputs(CALCULATION_CONFIGURATION_FIELD, lookup, ctx, "inputParams"))
                .andThen(normalizeInputs(CALCULATION_CONFIGURATION_FIELD, lookup, ctx, "mappingParams"));
    }

    public static Function<ObjectNode, ObjectNode> normalizeInputs(EntityLookup lookup, ProcessingContext ctx) {
        return normalizeInputs(CONFIGURATION_FIELD, lookup, ctx, "inputs");
    }

    public static Function<ObjectNode, ObjectNode> normalizeHeaderInputs(EntityLookup lookup, ProcessingContext ctx) {
        return normalizeInputs(CONFIGURATION_FIELD, lookup, ctx, "headerInputs");
    }

    private static Function<ObjectNode, ObjectNode> normalizeInputs(String configurationFieldName, EntityLookup lookup, ProcessingContext ctx, String inputsNodeName) {
        return item -> {
            if (item == null) return null;

            // path() yields a missing node for an absent field or array, and a missing node
            // iterates as empty, so items without inputs pass through unchanged.
            Iterable<JsonNode> inputs = item.path(configurationFieldName).path(inputsNodeName);
            for (JsonNode node : inputs) {
                String lookupTableId = node.path("lookupTableId").asText("");
                if (!lookupTableId.isEmpty()) {
                    normalizeLookupTableUrl(lookup, ctx, item, (ObjectNode) node, lookupTableId);
                }
                if (node.path("type").asText("").equals("DMDIMFILTER")) {
                    normalizeDMUrl(lookup, ctx, item, node);
                }
                // typedId is dropped from every object input, whether or not either lookup above
                // succeeded.
                if (node instanceof ObjectNode objectNode) {
                    objectNode.remove("typedId");
                }
            }
            return item;
        };
    }

    private static void normalizeDMUrl(EntityLookup lookup, ProcessingContext ctx, ObjectNode item, JsonNode node) {
        String url = node.path("url").asText("");
        Matcher matcher = DMDIM_FILTER_URL.matcher(url);
        if (matcher.matches()) {
            String typedId = matcher.group(1);
            String fieldName = matcher.group(2);
            ObjectNode target = lookup.byTypedId(typedId);
            if (target == null) {
                String name = node.path("name").asText();
                String label = node.path("label").asText();
                ctx.warn(item, NORMALIZE_DM_URL_WARN_MESSAGE.formatted(name, label, typedId), null);
            } else {
                // On a match the target is registered in the lookup cache, then the url is
                // replaced by a type_target object holding the field name and the target's
                // business key as collection.
                lookup.getCache().addOrUpdateEntry(target);
                ObjectNode input = (ObjectNode) node;
                input.remove("url");
                input.putObject("type_target")
                        .put("field", fieldName)
                        .set("collection", lookup.businessKey(target));
            }
        }
    }

    private static void normalizeLookupTableUrl(EntityLookup lookup, ProcessingContext ctx, ObjectNode item, ObjectNode node, String lookupTableId) {
        ObjectNode target = lookup.byTypedId("LT", lookupTableId);
        if (target == null) {
            String name = node.path("name").asText();
            String label = node.path("label").asText();
            ctx.warn(item, NORMALIZE_LT_URL_WARN_MESSAGE.formatted(name, label, lookupTableId), null);
        } else {
            lookup.getCache().addOrUpdateEntry(target);
            node.remove("lookupTableId");
            node.remove("url");
            node.set("pricingParameter", lookup.businessKey(target, false));
        }
    }
}
