/*
 * Replaces a numeric parentElementId with the text of the item's parentElementUniqueName field;
 * any other parentElementId value, or none, leaves the item unchanged.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.processing.element.TransformElement;

public class NormalizeParentElementId extends TransformElement {
    @Override
    public ObjectNode apply(ObjectNode objectNode) {
        JsonNode parentElementId = objectNode.path("parentElementId");
        if (parentElementId.isNumber()) {
            objectNode.put("parentElementId", objectNode.get("parentElementUniqueName").asText());
        }

        return objectNode;
    }
}
