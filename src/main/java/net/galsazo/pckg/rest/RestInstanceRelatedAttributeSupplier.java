/*
 * Exports attributes of one type grouped by the related instance they belong to. It lazily builds
 * an ID-to-name map of related instances, fetches all attributes of the type, strips the instance
 * reference and field name from each, and files each under its instance's name. The result is one
 * object per instance, holding the element name and an attributes object keyed by field name.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;
import net.galsazo.pckg.utils.PackagingUtils;

public abstract class RestInstanceRelatedAttributeSupplier implements BasicSupplier {

    protected final PfxCommonService pfxService;
    /**
     * Maps item ID to uniqueName; built on first getData and kept afterwards.
     */
    private Map<Long, String> relatedInstances;

    protected RestInstanceRelatedAttributeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init() {
        if (relatedInstances == null) {
            relatedInstances = StreamSupport.stream(getRelatedInstances().spliterator(), false)
                    .collect(Collectors.toMap(PackagingUtils::parseItemId, i -> i.path("uniqueName").asText()));
        }
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        init();
        // In shallow mode no entity lookup is given to the normalizer.
        var normalizeFieldValueOptions = new NormalizeFieldValueOptions(ctx, ctx.isShallow() ? null : EntityLookup.forSupplier(ctx, pfxService));

        Iterable<ObjectNode> fetch = pfxService.fetch("fetch/" + getAttributeTypeCode(),
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get " + getAttributeTypeCode() + " attributes!", e));

        Map<String, ObjectNode> attributesPerInstance = new HashMap<>();
        for (ObjectNode attribute : fetch) {
            // Take the related instance reference out of the attribute
            Optional<Long> relatedInstanceId = Optional.ofNullable(attribute.remove(getRelatedInstanceFieldName()))
                    .map(JsonNode::asLong);

            // Attributes lacking the reference, or whose ID matches no known instance, are skipped
            // with a warning.
            if (relatedInstanceId.isEmpty()) {
                ctx.warn(attribute, "Attribute json does not contain " + getRelatedInstanceFieldName(), null);
                continue;
            }
            Optional<String> instanceName = Optional.ofNullable(relatedInstances.get(relatedInstanceId.get()));
            if (instanceName.isEmpty()) {
                ctx.warn(attribute, "Unable to find related instance based on " + getRelatedInstanceFieldName(), null);
                continue;
            }

            // putObject returns the inner "attributes" node, so the map holds that node and its
            // wrapper is dropped; for example attributes (7, "color") and (7, "size") with 7
            // mapped to "A" end up as "A" with color and size.
            attributesPerInstance.computeIfAbsent(instanceName.get(), k -> ctx.objectMapper().createObjectNode().putObject("attributes"))
                    .set(attribute.remove("fieldName").asText(), normalizeFieldValueOptions.apply(attribute));
        }

        // HashMap iteration gives no fixed instance order, and the list is built eagerly.
        return attributesPerInstance.entrySet().stream()
                .map(e -> (ObjectNode) ctx.objectMapper().createObjectNode()
                        .put(getElementName(), e.getKey())
                        .set("attributes", e.getValue()))
                .collect(Collectors.toList());
    }

    protected abstract Iterable<ObjectNode> getRelatedInstances();

    protected abstract String getAttributeTypeCode();

    protected abstract String getRelatedInstanceFieldName();

    protected abstract String getElementName();

}
