/*
 * Reads advanced configuration entries from the server and turns them into items with key,
 * optional value and optional type, sorted by key. Entries whose uniqueName is null, listed in
 * IGNORED_KEYS, or starts with "msgTemplate_" or "publishingTemplates_" are dropped. This applies
 * both to supplied data and to getExistingItems, which the consumer uses to decide between create
 * and update. When the context holds a singleItemFilter ObjectNode with a key, only that entry is
 * fetched, using an AdvancedCriteria query.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.transform.TransformAdvancedConfiguration;

public class RestAdvancedConfigurationSupplier implements BasicSupplier {
    private static final Set<String> IGNORED_KEYS = ImmutableSet.of(
            "languagesForMsgTemplates",
            "productextension",
            "customerextension"
    );

    public static final String PUBLISHING_TEMPLATES_KEY_PREFIX = "publishingTemplates_";

    private static final Function<Exception, RuntimeException> FETCH_EXCEPTION_MAPPER =
            e -> new ProcessingException(RestAdvancedConfigurationSupplier.class.getSimpleName(),
                    "Unable to fetch advanced configuration", e);

    private final PfxCommonService pfxService;

    /**
     * A null key counts as ignored; "msgTemplate_x" and "publishingTemplates_a" are ignored by
     * prefix, while "customerextension" is ignored by exact match.
     */
    public static boolean isKeyIgnored(String key) {
        return key == null
                || IGNORED_KEYS.contains(key)
                || key.startsWith("msgTemplate_")
                || key.startsWith(PUBLISHING_TEMPLATES_KEY_PREFIX);
    }

    public RestAdvancedConfigurationSupplier(PfxClient client) {
        this(client.getCommonService());
    }

    public RestAdvancedConfigurationSupplier(PfxCommonService pfxService) {
        this.pfxService = pfxService;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // Items without a key sort as an empty string, that is, first; the resulting list is
        // unmodifiable.
        return fetchActiveItems(getSingleItemKey(ctx))
                .stream()
                .map(serverItem -> toItem(ctx, serverItem))
                .sorted(Comparator.comparing(a -> a.path("key").asText("")))
                .toList();
    }

    /**
     * Keys are computed from a node that holds only "key", the same shape as supplied items, so
     * the consumer's lookup on an item's key matches. Duplicate business keys make toMap throw
     * IllegalStateException.
     */
    public Map<BusinessKey, ObjectNode> getExistingItems() {
        return fetchActiveItems(null)
                .stream()
                .collect(Collectors.toMap(item -> TransformAdvancedConfiguration.DESCRIPTOR.businessKey(toBusinessKeyNode(item)),
                        Function.identity()));
    }

    private List<ObjectNode> fetchActiveItems(String singleKey) {
        // A null key means fetching everything.
        Iterable<ObjectNode> raw = singleKey != null
                ? fetchWithCriteria(singleKey)
                : pfxService.fetch("fetch/AP", FETCH_EXCEPTION_MAPPER);
        return StreamSupport.stream(raw.spliterator(), false)
                .filter(item -> !isKeyIgnored(item.path("uniqueName").asText(null)))
                .toList();
    }

    /**
     * Builds {"_constructor":"AdvancedCriteria","operator":"and","criteria":[uniqueName equals
     * key]}.
     */
    private Iterable<ObjectNode> fetchWithCriteria(String key) {
        ObjectNode criterion = PfxCommonService.buildSimpleCriterion("uniqueName", "equals", key);
        ObjectNode advancedCriteria = JsonNodeFactory.instance.objectNode();
        advancedCriteria.put("_constructor", "AdvancedCriteria");
        advancedCriteria.put("operator", "and");
        ArrayNode criteria = advancedCriteria.putArray("criteria");
        criteria.add(criterion);
        return pfxService.fetch("fetch/AP", advancedCriteria, FETCH_EXCEPTION_MAPPER);
    }

    private ObjectNode toItem(ProcessingContext ctx, ObjectNode serverItem) {
        ObjectNode item = ctx.objectMapper().createObjectNode();
        // A missing uniqueName becomes an empty key; value and type are copied only when present.
        String uniqueName = serverItem.path("uniqueName").asText();
        item.put("key", uniqueName);
        String value = serverItem.path("value").asText(null);
        if (value != null) {
            item.put("value", value);
        }
        String type = serverItem.path("type").asText(null);
        if (type != null) {
            item.put("type", type);
        }
        // The source id combines the uniqueName with "CONFIG_ADVCFG"; the supplier id is the
        // service base URL.
        ProcessingMarkers.setSourceId(item, uniqueName, "CONFIG_ADVCFG");
        ProcessingMarkers.setSupplierId(item, pfxService.getBaseUrl());
        return item;
    }

    private static ObjectNode toBusinessKeyNode(ObjectNode serverItem) {
        ObjectNode keyNode = JsonNodeFactory.instance.objectNode();
        keyNode.put("key", serverItem.path("uniqueName").asText());
        return keyNode;
    }

    /**
     * Returns null when there is no filter, when the filter is not an ObjectNode, or when it has
     * no key; all of these lead to a full fetch.
     */
    private String getSingleItemKey(ProcessingContext ctx) {
        Object item = ctx.get("singleItemFilter");
        if (item instanceof ObjectNode node) {
            return node.path("key").asText(null);
        }
        return null;
    }
}
