/*
 * Reorders the contents of JSON item nodes so that output is stable. Inside each node's
 * "attributes" object, names that are business keys for the item's type come first. Plain numbered
 * attributes follow in numeric order, and all other names sort alphabetically. Entries in the
 * "fields" array are ordered by "rank". getKeys picks the key names from the type descriptor, and
 * the shared compare method applies them both to attribute names and to the fieldName of pricing
 * parameter attribute rows. addAttributeMetaToItem appends cleaned attribute meta nodes, matched
 * by source id, into an array on the item.
 */
package net.galsazo.pckg.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.transform.TransformCustomerAttribute;
import net.galsazo.pckg.transform.TransformCustomerExtension;
import net.galsazo.pckg.transform.TransformPricingParameter;
import net.galsazo.pckg.transform.TransformProductAttribute;
import net.galsazo.pckg.transform.TransformProductExtension;
import net.galsazo.pckg.transform.TransformSellerAttribute;
import net.galsazo.pckg.transform.TransformSellerExtension;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AttributeUtils {

    private static final Logger log = LoggerFactory.getLogger(AttributeUtils.class);

    /**
     * Its length, 9, is the offset where the number starts in names such as "attribute12". Names
     * that begin with ATTRIBUTE_EXTENSION_PREFIX are kept out of the numeric comparison.
     */
    private static final String FIELD_ATTRIBUTE_PREFIX = "attribute";
    public static final String ATTRIBUTE_EXTENSION_PREFIX = FIELD_ATTRIBUTE_PREFIX + "Extension___";

    private static final String FIELD_NAME = "fieldName";

    private AttributeUtils() {
    }

    /**
     * IntStream.range excludes its upper bound, so this yields exactly attribute1 through
     * attribute30.
     */
    public static List<String> getCommonAttributes() {
        return IntStream.range(1, 31).mapToObj(i -> FIELD_ATTRIBUTE_PREFIX + i).collect(Collectors.toList());
    }

    /**
     * Null input gives null. Otherwise each node is changed in place, and the returned list holds
     * the same node objects in input order. For each node, the attributes are sorted before the
     * fields.
     */
    public static Iterable<ObjectNode> sortAttributesAndFields(TypeDescriptor type, ProcessingContext ctx, Iterable<ObjectNode> data) {
        return Optional.ofNullable(data)
                .map(d -> StreamSupport.stream(data.spliterator(), false)
                        .map(node -> {
                            sortAttributes(node, ctx, type);
                            sortFields(node, ctx);
                            return node;
                        })
                        .collect(Collectors.toList())
                ).orElse(null);

    }

    /**
     * Sorts the given list in place by each row's fieldName and returns that same list. The key
     * order comes from meta through the pricing parameter branch of getKeys.
     */
    public static List<ObjectNode> sortPricingParameterAttributes(List<ObjectNode> pricingParameterAttributes, ObjectNode meta, ProcessingContext ctx) {
        pricingParameterAttributes.sort(getJsonNodeComparator(getKeys(TransformPricingParameter.DESCRIPTOR, ctx, meta)));
        return pricingParameterAttributes;
    }

    private static void sortAttributes(ObjectNode node, ProcessingContext ctx, TypeDescriptor type) {
        // path returns a MissingNode rather than null, so a node without attributes is left
        // exactly as it was.
        JsonNode attributes = node.path("attributes");
        if (attributes.isMissingNode()) {
            return;
        }
        Map<String, JsonNode> attributesMap = ctx.objectMapper().convertValue(attributes, new TypeReference<Map<String, JsonNode>>() {
        });
        // The keys are computed once for each node. The LinkedHashSet keeps the comparator's order
        // so that the rebuilt object below inserts its entries in that order.
        Set<String> attributeNames = attributesMap.keySet()
                .stream()
                .sorted(getStringComparator(getKeys(type, ctx, node)))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        ObjectNode sortedAttributes = ctx.objectMapper().createObjectNode();
        attributeNames.forEach(attribute -> sortedAttributes.set(attribute, attributesMap.get(attribute)));
        // Replaces the old attributes object with the new one, whose insertion order is the sorted
        // order.
        node.set("attributes", sortedAttributes);
    }

    private static void sortFields(ObjectNode node, ProcessingContext ctx) {
        JsonNode fields = node.path("fields");
        if (fields.isMissingNode()) {
            return;
        }
        // Stream sorting is stable, so fields with equal rank, including all unranked fields, keep
        // their original relative order.
        List<JsonNode> fieldsList = StreamSupport.stream(fields.spliterator(), false)
                .sorted(getRanksComparator())
                .collect(Collectors.toList());

        ArrayNode sortedFields = ctx.objectMapper().createArrayNode();
        fieldsList.forEach(sortedFields::add);
        node.set("fields", sortedFields);
    }

    private static Comparator<JsonNode> getRanksComparator() {
        return (node1, node2) -> {
            // A missing or non-numeric rank reads as 0, which means unranked, and unranked fields
            // go after all ranked ones. For example, ranks [0, 3, 1] end up as [1, 3, 0].
            int rank1 = node1.path("rank").asInt(0);
            int rank2 = node2.path("rank").asInt(0);
            if (rank1 == 0) {
                if (rank2 == 0) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                if (rank2 == 0) {
                    return -1;
                } else {
                    return Ints.compare(rank1, rank2);
                }
            }
        };
    }

    private static Comparator<? super JsonNode> getJsonNodeComparator(List<String> keys) {
        int offset = FIELD_ATTRIBUTE_PREFIX.length();

        return (s1, s2) -> {
            // A row without fieldName compares as the empty string, which sorts before other
            // non-key names.
            String attribute1 = s1.path(FIELD_NAME).asText();
            String attribute2 = s2.path(FIELD_NAME).asText();

            return compare(keys, offset, attribute1, attribute2);
        };
    }

    private static Comparator<? super String> getStringComparator(List<String> keys) {
        int offset = FIELD_ATTRIBUTE_PREFIX.length();

        return (s1, s2) -> compare(keys, offset, s1, s2);
    }

    /**
     * Names found in keys come first in key-list order. Two plain numbered names outside keys
     * compare by their numbers, so "attribute2" sorts before "attribute10", and any remaining
     * names sort alphabetically.
     */
    private static int compare(List<String> keys, int offset, String attribute1, String attribute2) {
        // The numeric branch applies only when both names are plain "attribute" names and neither
        // is a key. For example, "attribute10" against "attribute2" parses 10 and 2, so it returns
        // a positive value.
        if (attribute1.startsWith(FIELD_ATTRIBUTE_PREFIX)
                && !attribute1.startsWith(ATTRIBUTE_EXTENSION_PREFIX)
                && !attribute2.startsWith(ATTRIBUTE_EXTENSION_PREFIX)
                && attribute2.startsWith(FIELD_ATTRIBUTE_PREFIX)
                && !keys.contains(attribute1) && !keys.contains(attribute2)) {
            try {
                // A suffix that is not a number, as in "attributeColor", throws
                // NumberFormatException. The error is logged and the comparison falls through to
                // the key and alphabetical rules below.
                int i1 = Integer.parseInt(attribute1.substring(offset));
                int i2 = Integer.parseInt(attribute2.substring(offset));
                return Ints.compare(i1, i2);
            } catch (NumberFormatException e) {
                log.error("Cannot compare fields - attribute definition is not in correct");
            }
        }

        // With keys ["sku"], "sku" sorts before any other name. An extension name such as
        // "attributeExtension___Size" is not a key, so it is placed alphabetically against the
        // other non-key names.
        int i1 = keys.indexOf(attribute1);
        int i2 = keys.indexOf(attribute2);
        if (i1 >= 0) {
            return (i2 >= 0) ? Ints.compare(i1, i2) : -1;
        } else if (i2 >= 0) {
            return 1;
        } else {
            return attribute2 == null ? 1 : attribute1.compareTo(attribute2);
        }
    }

    /**
     * Returns a new list of business-key field names for the descriptor. Product, customer and
     * seller attributes each have one fixed key. Any unmatched descriptor gets an empty list,
     * which leaves only the numeric and alphabetical rules.
     */
    public static List<String> getKeys(TypeDescriptor typeDescriptor, ProcessingContext ctx, ObjectNode node) {
        List<String> keys = new ArrayList<>();
        if (TransformProductAttribute.DESCRIPTOR == typeDescriptor) {
            keys.add("sku");
        } else if (TransformCustomerAttribute.DESCRIPTOR == typeDescriptor) {
            keys.add("customerId");
        } else if (TransformSellerAttribute.DESCRIPTOR == typeDescriptor) {
            keys.add("sellerId");
        } else if (TransformProductExtension.DESCRIPTOR == typeDescriptor
                || TransformCustomerExtension.DESCRIPTOR == typeDescriptor
                || TransformSellerExtension.DESCRIPTOR == typeDescriptor) {
            JsonNode businessKeyNode = node.path("businessKey");
            // Extension nodes carry their own key list in a "businessKey" array. When that array
            // is absent or not an array, the empty list is returned.
            return (!businessKeyNode.isMissingNode() && businessKeyNode.isArray())
                    ? ctx.objectMapper().convertValue(businessKeyNode, new TypeReference<List<String>>() {
                })
                    : keys;
        } else if (TransformPricingParameter.DESCRIPTOR == typeDescriptor) {
            // Pricing parameter keys depend on the node's "type" text, which is "" when the field
            // is missing.
            String type = node.path("type").asText();
            keys.addAll(TransformPricingParameter.getDataKeyFields(type, node));
        }
        return keys;
    }

    public static String parseAttributeNameFromFilename(String fileName) {
        // Drops the last five characters, so "color.json" becomes "color". A name shorter than
        // five characters throws StringIndexOutOfBoundsException.
        return fileName.substring(0, fileName.length() - 5);
    }

    public static ObjectNode addAttributeMetaToItem(ProcessingContext ctx,
                                                    Map<String, List<ObjectNode>> attributeMetasMap,
                                                    ObjectNode item,
                                                    String attributeMetaName,
                                                    String baseItemIdName) {

        // Metas are grouped by item id text, so the item's source id marker must be present and
        // must match those map keys.
        String itemId = ProcessingMarkers.getSourceId(item).asText();

        // An item with no matching metas is returned unchanged, and no empty array is added to it.
        for (ObjectNode attributeMeta : attributeMetasMap.getOrDefault(itemId, new ArrayList<>())) {
            // withArray creates the array on first use. Each meta then loses the base item id
            // field and the system fields, and its fieldValueOptions and labelTranslations are
            // processed by UnfoldField before it is appended.
            item.withArray(attributeMetaName)
                    .add(
                            RemoveFields.of(baseItemIdName)
                                    .andThen(RemoveFields.SYSTEM)
                                    .andThen(new UnfoldField(ctx, "fieldValueOptions", "labelTranslations"))
                                    .apply(attributeMeta)
                    );
        }

        return item;
    }
}
