/*
 * Replaces an object-valued sourceName in a source definition with the typedId string of a
 * matching entity, found through an EntityLookup by type and business key. The public constructor
 * wraps the lookup in a function that takes the first entity returned. apply reads the type from
 * the nested object and calls that function, then either writes the string back or records a
 * warning through the context.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.function.BiFunction;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

/**
 * Transform SourceDefinition element's sourceName from a JSON object identifying a source element to the typedId of the matching entity.
 */
public class RestifySourceName extends TransformElement {
    private final BiFunction<ObjectNode, String, String> mapSourceName;
    private final ProcessingContext ctx;

    public RestifySourceName(ProcessingContext ctx, EntityLookup entityLookup) {
        this(ctx, (sourceName, type) -> {
            Iterable<ObjectNode> entities = entityLookup.byBusinessKey(type, sourceName);
            // A null result from the lookup is handled the same as an empty one, so both end in
            // the warning path of apply.
            if (entities != null) {
                Iterator<ObjectNode> versions = entities.iterator();
                if (versions.hasNext()) {
                    // Only the first entity is used, and a missing typedId gives an empty string
                    // rather than null, so apply still overwrites sourceName and logs no warning.
                    return versions.next().path("typedId").asText("");
                }
            }
            // Null is the signal for "no match" that apply checks before warning.
            return null;
        });
    }

    private RestifySourceName(ProcessingContext ctx, BiFunction<ObjectNode, String, String> mapSourceName) {
        this.ctx = ctx;
        this.mapSourceName = mapSourceName;
    }

    @Override
    public ObjectNode apply(ObjectNode sourceDefinition) {
        JsonNode sourceName;

        sourceName = sourceDefinition.path("sourceName");
        // path returns a missing node when the field is absent, so an absent or plain-string
        // sourceName is returned unchanged.
        if (sourceName.isObject()) {
            String type = sourceName.path("type").asText();
            String translatedSourceName = mapSourceName.apply((ObjectNode) sourceName, type);
            // When no match is found, the original object stays in sourceName and the warning
            // quotes its label field.
            if (translatedSourceName != null)
                sourceDefinition.put("sourceName", translatedSourceName);
            else
                ctx.warn(sourceDefinition, BusinessKeyUtils.getBusinessKey(sourceDefinition),
                        "Unable to find source object '%s' on partition".formatted(sourceName.path("label").asText()),
                        null);
        }
        return sourceDefinition;
    }
}
