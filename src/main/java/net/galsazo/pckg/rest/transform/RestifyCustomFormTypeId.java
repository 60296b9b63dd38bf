/*
 * Replaces a textual customFormType name with the numeric typeId of the matching entity. The
 * entity is found by a business key built from uniqueName and the type "CFOT". When no entity
 * matches, a warning is recorded and typeId is left unset. customFormType is removed in both
 * cases, so running the transform again does nothing.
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
import net.galsazo.pckg.utils.PackagingUtils;

public class RestifyCustomFormTypeId extends TransformElement {

    private final ProcessingContext ctx;

    /**
     * Maps a business key object to the parsed item id of the first matching entity, or to null
     * when the lookup yields nothing.
     */
    private final Function<ObjectNode, Long> mapTypeId;

    public RestifyCustomFormTypeId(ProcessingContext ctx, EntityLookup entityLookup) {
       this(ctx, businessKey -> {Iterable<ObjectNode> it = entityLookup.byBusinessKey(businessKey);
                    if (it != null) {
                        Iterator<ObjectNode> data = it.iterator();
                        if (data.hasNext()) {
                            return PackagingUtils.parseItemId(data.next());
                        }
                    }
                    return null;});
    }

    private RestifyCustomFormTypeId(ProcessingContext ctx,
                                   Function<ObjectNode, Long> mapTypeId) {
        this.ctx = ctx;
        this.mapTypeId = mapTypeId;
    }

    @Override
    public ObjectNode apply(final ObjectNode objectNode) {
        final JsonNode customFormType = objectNode.path("customFormType");
        if (customFormType.isTextual()) {
            // The business key carries just uniqueName and type.
            final ObjectNode node = ctx.objectMapper().createObjectNode().put("uniqueName", customFormType.asText()).put("type", "CFOT");
            Long typeIdValue = mapTypeId.apply(node);
            if (typeIdValue != null) {
                objectNode.put("typeId", typeIdValue);
            } else {
                ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode),
                        "Unable to find customFormType '%s' on partition".formatted(customFormType.asText()), null);
            }
            objectNode.remove("customFormType");
        }

        return objectNode;
    }
}
