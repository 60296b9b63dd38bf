/*
 * Exports manual price lists with their attribute metas. getData fetches the lists and all MPLAM
 * metas up front, grouping the metas by pricelistId, then returns a lazy iterable that transforms
 * each list as it is read. Each item gets its source ID from the typed ID and loses system fields;
 * then its linked calculated field set typed ID is swapped for a business key and its attribute
 * metas are attached.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.transform.TransformManualPriceList;
import net.galsazo.pckg.utils.AttributeUtils;

/**
 * Fetch manual price lists (MPL) via REST API.
 */
public class RestManualPriceListSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;
    /**
     * Composed once in the constructor and reused for every item.
     */
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;
    private final EntityLookup entityLookup;

    public RestManualPriceListSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.entityLookup = new EntityLookup(pfxService);
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // Each iterator() call on the returned iterable calls it.iterator() again.
        Iterable<ObjectNode> it = pfxService.fetch("fetch/MPL",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch manual price lists.", e));

        Iterable<ObjectNode> attributeMetas = pfxService.fetch("fetch/MPLAM",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch MPL attribute meta", e));
        // Grouped by the text of pricelistId, so metas with pricelistId 5 fall under "5".
        var attributeMetasMap = StreamSupport.stream(attributeMetas.spliterator(), false)
                .collect(Collectors.groupingBy(i -> i.path("pricelistId").asText()));

        // Metas are attached under "attributeMeta" by matching the item's "pricelistId".
        return () -> new TransformingIterator<>(it.iterator(),
                transformObjectSetup
                        .andThen(item -> mapCFSTypedIdToBusinessKey(ctx, item))
                        .andThen(item -> AttributeUtils.addAttributeMetaToItem(ctx, attributeMetasMap, item, "attributeMeta", "pricelistId")));
    }

    private ObjectNode mapCFSTypedIdToBusinessKey(ProcessingContext ctx, ObjectNode item) {
        JsonNode linkedCFStypedIdNode = item.path("linkedCFStypedId");

        // A missing or null link leaves the item unchanged.
        if (linkedCFStypedIdNode.isMissingNode() || linkedCFStypedIdNode.isNull()) {
            return item;
        }

        String linkedCFStypedId = linkedCFStypedIdNode.asText("");
        ObjectNode found = entityLookup.byTypedId(linkedCFStypedId);
        // When the lookup finds nothing, the typed ID is kept and a warning is logged.
        if (found == null) {
            String message = "Linked calculated field set must be skipped. Object was not found by its typedId: '%s'".formatted(linkedCFStypedId);
            ctx.warn(item, TransformManualPriceList.DESCRIPTOR.businessKey(item), message, null);
        } else {
            item.remove("linkedCFStypedId");
            // The business key replaces the typed ID; the consumer's modifier maps it back to a
            // typed ID.
            item.set("linkedCFS", entityLookup.businessKey(found));
        }

        return item;
    }

}
