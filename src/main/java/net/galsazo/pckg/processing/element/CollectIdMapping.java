/*
 * Passes each item through unchanged, while recording the item's __PROC sourceId-to-targetId pair
 * into a map owned by the caller, so later steps can translate ids.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

public class CollectIdMapping extends TransformElement {

    private final Map<String, String> mapping;

    public CollectIdMapping(Map<String, String> mapping) {
        this.mapping = mapping;
    }

    @Override
    public ObjectNode apply(ObjectNode meta) {

        JsonNode process = meta.path("__PROC");
        String from = process.path("sourceId").asText(null);
        String to = process.path("targetId").asText(null);
        // Items that lack either id are skipped. A repeated sourceId overwrites its earlier
        // target.
        if(from != null && to != null) {
            mapping.put(from, to);
        }

        return meta;
    }
}
