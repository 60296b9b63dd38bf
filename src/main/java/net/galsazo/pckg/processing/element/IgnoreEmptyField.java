/*
 * Removes a named field from an item when the field is present but has empty text, such as
 * "folder": "". Absent or non-empty fields stay. The shared instance handles the folder field.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class IgnoreEmptyField extends TransformElement {
    public static final IgnoreEmptyField folder = new IgnoreEmptyField("folder");
    private final String fieldName;

    public IgnoreEmptyField(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public ObjectNode apply(ObjectNode jsonNode) {
        JsonNode fieldValue = jsonNode.path(fieldName);
        if(!fieldValue.isMissingNode() && fieldValue.asText("").isEmpty()) {
            jsonNode.remove(fieldName);
        }

        return jsonNode;
    }
}
