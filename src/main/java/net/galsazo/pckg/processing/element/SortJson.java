package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * Makes a canonical copy of a JSON tree: object fields in ascending name order at every depth,
 * array elements in their order. The top-level fields named in preserveFieldsOrder keep their value
 * as it is.
 */
public final class SortJson {
    private SortJson() {
    }

    public static JsonNode sorted(JsonNode node, JsonNodeFactory factory, String... preserveFieldsOrder) {
        List<String> preserved = preserveFieldsOrder == null ? List.of() : Arrays.asList(preserveFieldsOrder);
        if (node.isObject()) {
            ObjectNode result = factory.objectNode();
            TreeMap<String, JsonNode> fields = new TreeMap<>();
            node.fields().forEachRemaining(field -> fields.put(field.getKey(), field.getValue()));
            fields.forEach((name, value) -> result.set(name, preserved.contains(name) ? value.deepCopy() : sorted(value, factory)));
            return result;
        }
        if (node.isArray()) {
            ArrayNode result = factory.arrayNode();
            node.forEach(element -> result.add(sorted(element, factory)));
            return result;
        }
        return node;
    }
}
