/*
 * Reads price list and live price grid types from fetch/PLPGTT for partitions older than 14.0,
 * refusing newer ones with a ProcessingException before fetching. Elements are transformed while
 * read: source id setup and RemoveFields.SYSTEM first, then NormalizePreferences with a
 * supplier-side EntityLookup, then UnfoldField on contextualActions. The consumer of the same
 * endpoint applies RestifyPreferences and FoldField on contextualActions in its acceptData.
 */
package net.galsazo.pckg.rest;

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
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.NormalizePreferences;
import net.galsazo.pckg.utils.VersionUtils;

public class RestPriceListLivePriceGridTypeSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;

    /**
     * This is the shared first stage; the steps that depend on the context are appended in
     * getData.
     */
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestPriceListLivePriceGridTypeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        String partitionVersion = pfxService.getPartitionVersion();
        if (VersionUtils.isSameOrNewer(partitionVersion, "14.0")) {
            throw new ProcessingException(getClass().getSimpleName(),
                    "Not supported in this version of partition, use PriceGridType or PriceListType instead.", null);
        }
        Iterable<ObjectNode> it = pfxService.fetch("fetch/PLPGTT",
                e -> new ProcessingException(getClass().getSimpleName(),
                        "Unable to fetch price list and live price grids.", e));
        // Each iterator() call builds a new chain, with new NormalizePreferences and UnfoldField
        // instances, bound to the ctx passed to getData.
        return () -> new TransformingIterator<>(it.iterator(),
                transformObjectSetup
                        .andThen(new NormalizePreferences(ctx, EntityLookup.forSupplier(ctx, pfxService)))
                        .andThen(new UnfoldField(ctx, "contextualActions"))
        );
    }

}
