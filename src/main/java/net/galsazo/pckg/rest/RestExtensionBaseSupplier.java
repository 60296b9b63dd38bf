/*
 * Reads the configuration of one extension type and turns each entry under its "valueObject" into
 * one output record keyed by the entry's unique name. The constructor builds a config-node
 * supplier on the client's common service. getData reads that config once per call and returns a
 * lazy iterable whose iterator transforms each field entry only as it is consumed. Unless the
 * context is shallow, each record's "attributes" object is filled from a per-extension fetch, with
 * every fetched attribute normalized and stored under its field name.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;
import net.galsazo.pckg.utils.ExtensionConfigNodeSupplier;
import net.galsazo.pckg.utils.ExtensionType;

public abstract class RestExtensionBaseSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;
    private final ExtensionType extensionType;
    private final ExtensionConfigNodeSupplier extensionConfigNodeSupplier;

    protected RestExtensionBaseSupplier(PfxClient client, ExtensionType extensionType) {
        pfxService = client.getCommonService();
        this.extensionType = extensionType;
        this.extensionConfigNodeSupplier = new ExtensionConfigNodeSupplier(pfxService, extensionType);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // path yields a missing node rather than null when "valueObject" is absent, so the
        // isObject check below covers both an absent and a non-object value.
        JsonNode jsonNode = extensionConfigNodeSupplier.getConfigNode(ctx).path("valueObject");
        if (jsonNode.isObject()) {
            ObjectNode configNode = (ObjectNode)jsonNode;
            var normalizeFieldValueOptions = new NormalizeFieldValueOptions(ctx, EntityLookup.forSupplier(ctx, pfxService));
            // Each iterator() call walks configNode's fields again and mutates the same extension
            // nodes, so a second pass re-fetches and replaces the attributes object.
            return () -> new TransformingIterator<>(configNode.fields(), entry -> {
                String uniqueName = entry.getKey();
                // The cast requires every value under valueObject to be a JSON object.
                ObjectNode extensionNode = (ObjectNode) entry.getValue();
                extensionNode.put("uniqueName", uniqueName);
                ProcessingMarkers.setSourceId(extensionNode, uniqueName, extensionType.getConfigName());
                ObjectNode attributes = extensionNode.putObject("attributes");

                if (!ctx.isShallow()) {
                    ObjectNode filter = ctx.objectMapper().createObjectNode().put("name", uniqueName);
                    // The filter is {"name": uniqueName}; failures are wrapped in a
                    // ProcessingException tied to this extension node.
                    Iterable<ObjectNode> fetchedAttributes = pfxService.fetch(extensionType.getFetchUrl(), filter,
                    e -> new ProcessingException(extensionNode, "Failed to get extension attributes of %s extension '%s'!".formatted(extensionType.name(), uniqueName), e)).rowChunking();
                    for (ObjectNode fetchedAttr : fetchedAttributes) {
                        fetchedAttr = normalizeFieldValueOptions.apply(fetchedAttr);
                        // remove("fieldName") both supplies the key and drops it from the stored
                        // value; a repeated fieldName overwrites the earlier attribute.
                        attributes.set(fetchedAttr.remove("fieldName").asText(), fetchedAttr);
                    }
                }
                return extensionNode;
            });
        } else {
            // Callers get null, not an empty iterable, when the config holds no object.
            return null;
        }
    }
}
