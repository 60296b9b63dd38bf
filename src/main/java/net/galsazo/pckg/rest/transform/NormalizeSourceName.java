/*
 * Rewrites a node's textual sourceName ending in ".DMR" into an object that holds the label of the
 * matching entity's business key and the type "DMR". The constructor's function resolves the name
 * in two steps: first the entity by typed id, then that entity's business key. When either step
 * yields null, the node stays as it was and a warning is recorded through the processing context.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Optional;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class NormalizeSourceName extends TransformElement {

    private final ProcessingContext ctx;

    /**
     * Maps a sourceName string to a business key object, or to null when it cannot be resolved.
     */
    private final Function<String, ObjectNode> mapSourceName;


    public NormalizeSourceName(ProcessingContext ctx, EntityLookup entityLookup) {
        this(ctx, id ->
                Optional.ofNullable(entityLookup.byTypedId(id))
                        .map(n -> entityLookup.businessKey(n, false))
                        .orElse(null));
    }

    private NormalizeSourceName(ProcessingContext ctx,
                                Function<String, ObjectNode> mapSourceName) {
        this.ctx = ctx;
        this.mapSourceName = mapSourceName;

    }

    @Override
    public ObjectNode apply(final ObjectNode node) {
        final String sourceName = node.path("sourceName").asText();

        // Only values ending in ".DMR" are touched; a missing sourceName reads as an empty string
        // through path().asText() and is skipped.
        if (sourceName.endsWith(".DMR")) {

            final ObjectNode businessKey = mapSourceName.apply(sourceName);

            if (businessKey == null) {
                ctx.warn(node, BusinessKeyUtils.getBusinessKey(node), "Could not map sourceName '%s' to business key".formatted(sourceName), null);
            } else {
                ObjectNode sourceNameObj = ctx.objectMapper().createObjectNode();
                sourceNameObj.put("label", businessKey.path("label").asText());
                sourceNameObj.put("type", "DMR");
                node.set("sourceName", sourceNameObj);
            }
        }
        return node;
    }
}
