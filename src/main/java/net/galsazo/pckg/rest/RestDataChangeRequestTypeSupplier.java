/*
 * Fetches data change request types from the service and hands them out one at a time,
 * transforming each item only as it is consumed. Each item passes through source-id setup and
 * system-field removal. Then, if it names a target object by typed id, the target is looked up and
 * the typed id is replaced by that object's business key. An item whose target cannot be found
 * keeps its typed id and is reported as a warning instead of failing the run.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.transform.TransformDataChangeRequestType;

public class RestDataChangeRequestTypeSupplier implements BasicSupplier {
    private final PfxCommonService pfxService;
    /**
     * Built once in the constructor; getData appends the target-object mapping to it per call, so
     * the order is setup, field removal, then mapping.
     */
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;
    private final EntityLookup entityLookup;

    public RestDataChangeRequestTypeSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        this.transformObjectSetup = SetupSourceId
                .fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
        // One lookup instance serves every item of every getData call on this supplier.
        this.entityLookup = new EntityLookup(pfxService);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        final String compoundName = getClass().getSimpleName();
        final Iterable<ObjectNode> it = pfxService
                .fetch("fetch/DCRT", e -> new ProcessingException(compoundName, "Unable to fetch DCR types", e));

        // Nothing is transformed here: each call to iterator() on the returned Iterable wraps a
        // new iterator of the fetched data, and the function runs per element during iteration.
        return () -> new TransformingIterator<>(it.iterator(),
                this.transformObjectSetup.andThen(item -> mapTargetObjectTypedIdToBusinessKey(ctx, item)));
    }

    private ObjectNode mapTargetObjectTypedIdToBusinessKey(ProcessingContext ctx, ObjectNode item) {
        final JsonNode targetObjectTypedIdNode = item.path("targetObjectTypedId");
        // Items without the field, or with it set to JSON null, pass through unchanged.
        if (targetObjectTypedIdNode.isMissingNode() || targetObjectTypedIdNode.isNull()) {
            return item;
        }

        final String targetObjectTypedId = targetObjectTypedIdNode.asText("");
        final ObjectNode found = entityLookup.byTypedId(targetObjectTypedId);
        // A failed lookup only records a warning; the item is still returned with its typed id
        // untouched.
        if (found == null) {
            final String message = "Object was not found by typedId: '%s'".formatted(targetObjectTypedId);
            ctx.warn(item, TransformDataChangeRequestType.DESCRIPTOR.businessKey(item), message, null);
        } else {
            item.remove("targetObjectTypedId");
            item.set("targetObjectBusinessKey", entityLookup.businessKey(found));
        }

        return item;
    }
}
