/*
 * Resolves a textual parentTypedId through EntityLookup, stores the parent's business key under a
 * new parent field and removes parentTypedId. The lookup is captured at construction as a function
 * from typed id to business key, and apply calls it once per item.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class NormalizeParentTypedId extends TransformElement {
    private final ProcessingContext ctx;
    private final Function<String, ObjectNode> mapParentTypedId;

    public NormalizeParentTypedId(ProcessingContext ctx, EntityLookup entityLookup) {
        // A null EntityLookup yields a null function, which makes apply a no-op; here the business
        // key is requested with true rather than false as its second argument.
        this(ctx, entityLookup == null ? null : typedId -> Optional.ofNullable(entityLookup.byTypedId(typedId))
                .map(n -> entityLookup.businessKey(n, true))
                .orElse(null));
    }

    private NormalizeParentTypedId(ProcessingContext ctx, Function<String, ObjectNode> mapParentTypedId) {
        this.ctx = ctx;
        this.mapParentTypedId = mapParentTypedId;
    }

    @Override
    public ObjectNode apply(ObjectNode objectNode) {
        JsonNode parentTypedId = objectNode.path("parentTypedId");
        if (mapParentTypedId != null && parentTypedId.isTextual()) {
            String parentTypedIdValue = parentTypedId.asText();

            ObjectNode businessKey = mapParentTypedId.apply(parentTypedIdValue);
            // On a miss the item keeps parentTypedId and gets only a warning, so the unresolved id
            // remains in the output.
            if (businessKey == null) {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode), "Could not map parentTypedId '%s' to business key".formatted(parentTypedIdValue), null);
            } else {
                objectNode.set("parent", businessKey);
                objectNode.remove("parentTypedId");
            }
        }

        return objectNode;
    }
}
