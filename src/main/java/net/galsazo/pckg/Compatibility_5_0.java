/*
 * Appends to the new item's fields array every system field of the existing object whose name the
 * item lacks. The fields are deep copies added in their existing order, so the two trees share no
 * nodes.
 */
package net.galsazo.pckg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class Compatibility_5_0 {
    public static BiConsumer<ObjectNode, ObjectNode> SYSTEM_FIELDS = (existing, item) -> {
        List<String> itemSystemFields = StreamSupport.stream(item.path("fields").spliterator(), false)
                .filter(x -> x.get("system").booleanValue())
                .map(x -> x.get("name").textValue())
                .collect(Collectors.toList());

        // Each field element needs system and name, since get returns null without them, and the
        // item's fields must be an array for the cast.
        StreamSupport.stream(existing.path("fields").spliterator(), false)
                .filter(x -> x.get("system").booleanValue() && !itemSystemFields.contains(x.get("name").textValue()))
                .forEachOrdered(missingField -> ((ArrayNode)item.path("fields")).add(missingField.deepCopy()));
    };
}
