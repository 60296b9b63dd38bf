/*
 * Compares JSON trees by meaning rather than by exact form, and ignores the __PROC field. Null,
 * JSON null and missing all count as equal, an empty object or array counts as missing when
 * compared with a non-container, and numbers compare by value. The per-field variants report which
 * listed fields differ, and updateExistingOnDiff uses them to merge changes into an existing item.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.galsazo.pckg.processing.ProcessingMarkers;

public class ObjectNodeEquivalence {
    private static final MissingNode MISSING = MissingNode.getInstance();
    public static final ObjectNodeEquivalence INSTANCE = new ObjectNodeEquivalence();

    protected ObjectNodeEquivalence() {}

    public boolean equals(ObjectNode n1, ObjectNode n2) {
        int n1Size = n1.size();
        int n2Size = n2.size();

        // Counting a missing __PROC as present lets the sizes match whether or not either node
        // carries it. For example, {a, __PROC} and {a} both count as 2.
        if(n1.path("__PROC").isMissingNode()) {
            n1Size++;
        }

        if(n2.path("__PROC").isMissingNode()) {
            n2Size++;
        }

        if(n1Size != n2Size) {
            return false;
        }

        Iterator<Map.Entry<String, JsonNode>> fields = n1.fields();

        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> next1 = fields.next();

            if(next1.getKey().equals("__PROC")) {
                continue;
            }

            // Fields are looked up by name, so key order doesn't matter. A field absent from n2
            // compares as missing.
            if(!equals(next1.getValue(), n2.get(next1.getKey()))) {
                return false;
            }
        }

        return true;
    }

    public boolean equals(ObjectNode n1, ObjectNode n2, Iterable<String> fields) {

        for (String field: fields) {
            if(!equals(n1.get(field), n2.get(field))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the names of the differing fields in the order they were given.
     */
    public List<String> differentFields(ObjectNode n1, ObjectNode n2, Iterable<String> fields) {

        List<String> retVal = new LinkedList<>();
        for (String field: fields) {
            if(!equals(n1.get(field), n2.get(field))) {
                retVal.add(field);
            }
        }

        return retVal;
    }

    /**
     * Compares the 2 supplied items for the given set of comparable fields.
     * If the items are different by these fields, then each differing field
     * of the `newItem` gets copied into the `existingItem`, and the updated
     * existingItem is given back for further processing.
     * If there is no difference, null is returned.
     */
    public ObjectNode updateExistingOnDiff(ObjectNode existingItem, ObjectNode newItem, Iterable<String> fields) {

        List<String> diff = ObjectNodeEquivalence.INSTANCE.differentFields(existingItem, newItem, fields);
        if(diff.isEmpty()) {
            return null;
        }

        // Only the differing fields are copied. For fields [price, name] where only price differs,
        // only price is written into existingItem, which is changed in place.
        for(String field: diff) {
            ProcessingMarkers.copyField(newItem, existingItem, field);
        }

        return existingItem;
    }


    public boolean equals(ArrayNode n1, ArrayNode n2) {
        if (n1.size() != n2.size()) {
            return false;
        }

        Iterator<JsonNode> elements1 = n1.elements();
        Iterator<JsonNode> elements2 = n2.elements();

        // Elements are compared pairwise by position, so arrays holding the same values in a
        // different order are unequal.
        while (elements1.hasNext() && elements2.hasNext()) {
            JsonNode next1 = elements1.next();
            JsonNode next2 = elements2.next();
            if(!equals(next1, next2)) {
                return false;
            }
        }

        return true;
    }

    public boolean equals(JsonNode n1, JsonNode n2) {
        if (n1 == null || n1.isNull()) {
            n1 = MISSING;
        }

        if (n2 == null || n2.isNull()) {
            n2 = MISSING;
        }

        boolean container1 = isJsonContainer(n1);
        boolean container2 = isJsonContainer(n2);

        // An empty container compared against a scalar or a missing value becomes missing, so {}
        // equals an absent field. But {} against [] stays unequal, because both sides are
        // containers.
        if(container1 && n1.isEmpty()&& !container2) {
            n1 = MISSING;
        }

        if(container2 && n2.isEmpty() && !container1) {
            n2 = MISSING;
        }


        if(n1.getNodeType() != n2.getNodeType()) {
            return false;
        }

        switch(n1.getNodeType()) {
            case ARRAY:
                return equals((ArrayNode)n1, (ArrayNode) n2);
            case OBJECT:
                return equals((ObjectNode)n1, (ObjectNode) n2);
            case NUMBER:
                // Comparing as BigDecimal with trailing zeros stripped makes 1, 1.0 and 1.00
                // equal, even across integer and decimal nodes.
                return (n1.decimalValue().stripTrailingZeros()).equals(n2.decimalValue().stripTrailingZeros());
            case BOOLEAN:
                return n1.booleanValue() == n2.booleanValue();
            case MISSING:
            case NULL:
                return true;
            default:
                // Text and other scalar values are compared with the node's own equals.
                return n1.equals(n2);
        }
    }

    private static boolean isJsonContainer(JsonNode n) {
        return n.getNodeType() == JsonNodeType.OBJECT || n.getNodeType() == JsonNodeType.ARRAY;
    }
}
