/*
 * Replaces a parent business key object with parentTypedId, the typedId of the first entity the
 * lookup returns for that key. The parent field is removed whether or not a match is found. When
 * there is no match, a warning is recorded and parentTypedId stays unset.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

/**
 * Replace the `parent` business key object with the `parentTypedId` of the matching object on the partition.
 */
public class RestifyParentTypedId extends TransformElement {

    private final ProcessingContext ctx;
    /**
     * Returns the first match's typedId, an empty string when that match has no typedId, or null
     * when nothing matches.
     */
    private final Function<ObjectNode, String> mapParentTypedId;

    public RestifyParentTypedId(ProcessingContext ctx, EntityLookup entityLookup) {
       this(ctx, businessKey -> {Iterable<ObjectNode> it = entityLookup.byBusinessKey(businessKey);
                    if (it != null) {
                        Iterator<ObjectNode> data = it.iterator();
                        if (data.hasNext()) {
                            return data.next().path("typedId").asText("");
                        }
                    }
                    return null;});
    }

    private RestifyParentTypedId(ProcessingContext ctx,
                                   Function<ObjectNode, String> mapParentTypedId) {
        this.ctx = ctx;
        this.mapParentTypedId = mapParentTypedId;
    }

    @Override
    public ObjectNode apply(final ObjectNode objectNode) {
        final JsonNode parent = objectNode.path("parent");
        if (parent.isObject()) {
            String parentTypedIdValue = mapParentTypedId.apply((ObjectNode) parent);
            // An empty typedId is not null, so it is written as it is.
            if (parentTypedIdValue != null) {
                objectNode.put("parentTypedId", parentTypedIdValue);
            } else {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode),
                        "Unable to find parent object '%s' on partition".formatted(parent), null);
            }
            // Removing parent in both branches keeps the raw key object out of the output.
            objectNode.remove("parent");
        }
        return objectNode;
    }
}
