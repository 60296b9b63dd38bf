/*
 * Converts lowerBound and upperBound on a node to DecimalNode values through one shared instance
 * that holds no state.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.function.Function;

public class NormalizeRangeData implements Function<ObjectNode, ObjectNode> {
    public static final NormalizeRangeData INSTANCE = new NormalizeRangeData();

    @Override
    public ObjectNode apply(ObjectNode node) {
        normalize(node, "lowerBound");
        normalize(node, "upperBound");
        return node;
    }

    private static void normalize(ObjectNode node, String fieldName) {
        JsonNode field = node.path(fieldName);
        // Absent fields stay absent and decimals are kept as they are. Anything else is parsed
        // from its text form: IntNode 5 becomes 5, text "1.5" becomes 1.5, and JSON null becomes 0
        // through the default.
        if (field.isMissingNode() || field instanceof DecimalNode) {
            return;
        }
        String text = field.asText("0");
        node.set(fieldName, DecimalNode.valueOf(new BigDecimal(text)));
    }
}
