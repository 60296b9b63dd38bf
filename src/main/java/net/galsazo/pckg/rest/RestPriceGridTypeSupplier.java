/*
 * Reads price grid types from the partition's fetch/PGTT endpoint and returns them as an Iterable
 * that is transformed as it is read. Each element gets its source id from the client base URL and
 * then passes through RemoveFields.SYSTEM. Partitions that VersionUtils.isOlder reports as older
 * than 14.0 are refused with a ProcessingException before anything is fetched.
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
import net.galsazo.pckg.utils.VersionUtils;

public class RestPriceGridTypeSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;

    /**
     * Built once per instance: SetupSourceId runs first, then RemoveFields.SYSTEM runs on its
     * output.
     */
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestPriceGridTypeSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        String partitionVersion = pfxService.getPartitionVersion();
        if (VersionUtils.isOlder(partitionVersion, "14.0")) {
            throw new ProcessingException(getClass().getSimpleName(),
                    "Not supported in this version of partition, use PriceListLivePriceGridType instead.", null);
        }
        Iterable<ObjectNode> it = pfxService.fetch("fetch/PGTT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch price grid types.", e));
        // Each iterator() call wraps a fresh iterator of the fetched Iterable, so the transform
        // runs per element while iterating, not here.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }

}
