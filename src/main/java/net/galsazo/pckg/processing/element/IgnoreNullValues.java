package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Removes the top-level fields whose value is JSON null. Nested objects are left as they are.
 */
public class IgnoreNullValues extends TransformElement {
    public static final IgnoreNullValues INSTANCE = new IgnoreNullValues();

    @Override
    public ObjectNode apply(ObjectNode objectNode) {
        if (objectNode != null) {
            objectNode.properties().removeIf(field -> field.getValue().isNull());
        }
        return objectNode;
    }
}
