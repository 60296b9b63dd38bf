/*
 * Loads the stored configuration for one extension type, product, customer or seller, from the
 * service's versioned configuration endpoint. Only the first returned node is used. Its "value"
 * text is parsed as JSON and stored beside it as "valueObject", so callers can read the
 * configuration as a tree. An empty result gives a MissingNode instead of null. A failed fetch
 * surfaces as a ProcessingException naming the extension type, and a failed parse is reported
 * through the context while the node is still returned.
 */
package net.galsazo.pckg.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;

import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public class ExtensionConfigNodeSupplier {
    
    private final PfxCommonService pfxService;
    
    private final ExtensionType extensionType;
    
    public ExtensionConfigNodeSupplier(PfxCommonService pfxService, ExtensionType extensionType) {
        this.pfxService = pfxService;
        this.extensionType = extensionType;
    }
    
    public JsonNode getConfigNode(ProcessingContext ctx) {
        JsonNode configNode;
        
        // Each constant maps to a "get" path. The default branch is reachable only by a constant
        // that this switch does not handle.
        switch (extensionType) {
            case PX:
                configNode = getConfigNode(ctx, "configurationmanager.get/productextension");
                break;
            case CX:
                configNode = getConfigNode(ctx, "configurationmanager.get/customerextension");
                break;
            case SX:
                configNode = getConfigNode(ctx, "configurationmanager.get/sellerextension");
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        
        return configNode;
    }

    // ============================ PRIVATE ============================
    
    private JsonNode getConfigNode(ProcessingContext ctx, String fetchPath) {
        // The "/versioned" suffix is appended to every path. The error mapper wraps a fetch
        // failure in a ProcessingException labelled with this class and the extension type name.
        Iterable<ObjectNode> fetch = pfxService.fetch(fetchPath + "/versioned", e -> new ProcessingException(
                getClass().getSimpleName(), "Failed to get " + extensionType.name() + " extensions!", e)
        );
        return toConfigNode(ctx, fetch.iterator());
    }
    
    private static JsonNode toConfigNode(ProcessingContext ctx, Iterator<ObjectNode> iterator) {
        // Any nodes after the first are ignored.
        if (iterator.hasNext()) {
            ObjectNode retVal = iterator.next();
            unfoldConfigValue(ctx, retVal);
            return retVal;
        }
        return MissingNode.getInstance();
    }
    
    private static void unfoldConfigValue(ProcessingContext ctx, ObjectNode configNode) {
        if (configNode == null) {
            return;
        }
        
        String configValue = configNode.path("value").asText();
        if (configValue == null) {
            return;
        }
        
        try {
            // Adds the parsed tree under "valueObject" and keeps the original "value" string as it
            // is.
            configNode.set("valueObject", ctx.objectMapper().readTree(configValue));
        } catch (IOException e) {
            // A parse failure is reported with the raw value, and the node is returned without
            // "valueObject".
            ctx.error(configValue, "Unable to deserialize configuration of extension configuration!", e);
        }
    }
    
}
