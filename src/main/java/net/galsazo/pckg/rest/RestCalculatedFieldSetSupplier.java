/*
 * Supplies calculated field sets fetched through the common service, transforming each record as
 * it is iterated. The chain sets up the source id, removes system fields and unfolds the
 * configuration field. It then replaces the configuration's sourceTypeCode typedId with that
 * entity's business key, the object form RestCalculatedFieldSetConsumer resolves back to a
 * typedId. In shallow mode the configuration is dropped instead.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformCalculatedFieldSet;

public class RestCalculatedFieldSetSupplier implements BasicSupplier {
    protected PfxCommonService pfxService;
    private final EntityLookup entityLookup;

    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestCalculatedFieldSetSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.entityLookup = new EntityLookup(pfxService);

        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch("fetch/CFS",
                new MapAuthorizationFailure(e -> ctx.error(this.getClass().getSimpleName(),
                        "Insufficient permissions to fetch calculated field sets!", e),
                        e -> new ProcessingException(this.getClass().getSimpleName(),
                                "Unable to fetch calculated field set", e)));

        // A fresh iterator and transform chain are built on each iterator() call. The last step
        // returns null for a record whose reference could not be resolved.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup
                .andThen(new UnfoldField(ctx, "configuration"))
                .andThen(x -> mapSourceTypeCode(ctx, x)));
    }

    private ObjectNode mapSourceTypeCode(ProcessingContext ctx, ObjectNode item) {
        if (!ctx.isShallow()) {
            JsonNode configuration = item.path("configuration");
            JsonNode path = configuration.path("sourceTypeCode");
            // Only text containing a dot is treated as a typedId, e.g. "15.PX". A missing value
            // gives an empty string and a plain name has no dot, so both are left unchanged.
            String typedId = path.asText("");
            int dotIndex = typedId.indexOf('.');
            if (dotIndex >= 0) {
                ObjectNode found = entityLookup.byTypedId(typedId);
                if (found != null) {
                    ((ObjectNode) configuration).set("sourceTypeCode", entityLookup.businessKey(found));
                } else {
                    BusinessKey bk = TransformCalculatedFieldSet.businessKey(item);
                    ctx.warn(bk, String.format("Calculated field set '%s' must be skipped. Its sourceTypeCode reference '%s' was not found!",
                            bk, path), null);
                    // The warning is raised here, and null is returned in place of the record.
                    return null;
                }
            }
        } else {
            // Shallow mode removes configuration entirely, so no lookups are made.
            item.remove("configuration");
        }
        return item;
    }
}
