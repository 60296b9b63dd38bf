package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Just uniforms the `rank` field value for the `fields`.
 * - the fields are ordered by their rank, then by name
 * - the fields with a missing rank or the rank 0 are treated as Integer.MAX_VALUE and ordered last
 *
 * The fields then get consecutive ranks from 1 in that order, discarding the original values;
 * the fields without a rank get 0.
 */
public class CanonicalizeFieldsRank extends TransformElement {
    public static final CanonicalizeFieldsRank INSTANCE = new CanonicalizeFieldsRank();
    @Override
    public ObjectNode apply(ObjectNode item) {
        // Items without a "fields" array are returned unchanged.
        JsonNode fields = item.path("fields");

        if(fields.isArray()) {
            List<Pair<Pair<Integer, String>, ObjectNode>> ranks = new ArrayList<>(fields.size());
            for(JsonNode field: fields) {
                JsonNode rankNode = field.path("rank");
                // A missing or non-numeric rank, and an explicit 0, both sort last.
                int rank = rankNode.asInt(Integer.MAX_VALUE);
                if(rank == 0) {
                    rank = Integer.MAX_VALUE;
                }

                // Every field must have a "name" and must be an object, or this loop throws.
                String name = field.get("name").asText();

                ranks.add(Pair.of(Pair.of(rank, name), (ObjectNode) field));
            }

            // Pair compares rank, then name. List.sort is stable, so equal rank and name keep
            // their input order. Example: b:3, c:missing, a:1, d:0 sorts to a, b, c, d and gets
            // ranks 1, 2, 0, 0.
            ranks.sort(Map.Entry.comparingByKey());

            for (int i = 0; i < ranks.size(); i++) {
                Pair<Pair<Integer, String>, ObjectNode> pair = ranks.get(i);
                // Unranked fields always sort after ranked ones, so the ranked fields still get
                // 1..n with no gaps.
                int rank = pair.getKey().getKey() == Integer.MAX_VALUE ? 0 : i + 1;
                pair.getValue().put("rank", rank);
            }
        }

        return item;
    }
}
