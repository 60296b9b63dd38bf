/*
 * Checks SortJson.sorted on nested objects and arrays, with and without a preserved field. Also
 * checks IgnoreNullValues on a top-level null and a nested null.
 */
package net.galsazo.pckg.processing.element;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class SortJsonTest {
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void sortsKeysAtEveryDepthButKeepsArrayOrderAndPreservedFields() throws Exception {
        // The configuration object lists q before p, so the two assertions can tell a preserved
        // field from a sorted one.
        JsonNode node = mapper.readTree("{\"b\":[{\"z\":1,\"y\":2},3],\"a\":{\"d\":1,\"c\":2},\"configuration\":{\"q\":1,\"p\":2}}");
        // Keys are sorted at each depth, but the array under b keeps its object before the 3. The
        // configuration field is left as q, p because it is preserved.
        assertEquals("{\"a\":{\"c\":2,\"d\":1},\"b\":[{\"y\":2,\"z\":1},3],\"configuration\":{\"q\":1,\"p\":2}}",
                mapper.writeValueAsString(SortJson.sorted(node, mapper.getNodeFactory(), "configuration")));
        // A null varargs array counts as no preserved fields, so configuration is sorted to p, q
        // like the rest.
        assertEquals("{\"a\":{\"c\":2,\"d\":1},\"b\":[{\"y\":2,\"z\":1},3],\"configuration\":{\"p\":2,\"q\":1}}",
                mapper.writeValueAsString(SortJson.sorted(node, mapper.getNodeFactory(), (String[]) null)));
    }

    @Test
    void ignoreNullValuesDropsOnlyTopLevelNulls() throws Exception {
        JsonNode node = mapper.readTree("{\"a\":null,\"b\":{\"c\":null},\"d\":1}");
        // The null inside b stays because only top-level null fields are removed.
        assertEquals("{\"b\":{\"c\":null},\"d\":1}", mapper.writeValueAsString(IgnoreNullValues.INSTANCE.apply((com.fasterxml.jackson.databind.node.ObjectNode) node)));
    }
}
