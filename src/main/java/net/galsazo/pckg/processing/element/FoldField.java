/*
 * Folds the named object-valued properties into their JSON text form, using the context's
 * ObjectMapper, and reverse() gives an UnfoldField over the same names. applyFolded lets a
 * function see the folded form and then puts the original objects back.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;

public class FoldField extends TransformElement {
    private final String[] propertyNames;
    private final ProcessingContext ctx;

    public FoldField(ProcessingContext ctx, String ... propertyName) {
        this.ctx = ctx;
        this.propertyNames = propertyName;
    }

    public UnfoldField reverse() {
        return new UnfoldField(ctx, propertyNames);
    }

    @Override
    public ObjectNode apply(ObjectNode jsonNode) {
        if(jsonNode == null) {
            return null;
        }
        for (String propertyName : propertyNames) {
            JsonNode propNode = jsonNode.get(propertyName);

            if (propNode != null && propNode.isObject()) {
                try {
                    // Replaces the object in place with a string. For example, {"a":1} becomes the
                    // text value {"a":1}. Values that are not objects, including strings that are
                    // already folded, are left alone.
                    jsonNode.put(propertyName, ctx.objectMapper().writeValueAsString(propNode));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return jsonNode;
    }

    public <R> R applyFolded(ObjectNode jsonNode, Function<ObjectNode, R> target) {
        JsonNode[] originalValues = new JsonNode[propertyNames.length];
        for (int i = 0; i < propertyNames.length; i++) {
            // path() returns MissingNode for an absent name, so this array never holds null
            // entries.
            originalValues[i] = jsonNode.path(propertyNames[i]);
        }
        try{
            return target.apply(apply(jsonNode));
        } finally {
            // This runs even when target throws, so the caller's node never stays folded. Only
            // values that were objects are restored, because only those were changed.
            for (int i = 0; i < originalValues.length; i++) {
                if(originalValues[i].isObject()) {
                    jsonNode.set(propertyNames[i], originalValues[i]);
                }
            }
        }
    }
}
