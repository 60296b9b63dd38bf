/*
 * Reads data loads from the service as source items. The constructor's setup drops a load that
 * lacks targetName or type by returning null, and defaults a missing or null label to "". getData
 * also excludes loads that TransformDataLoad marks as skipped, and normalizes calculation config
 * and source name. In shallow mode it reads the list endpoint and transforms lazily during
 * iteration. Otherwise it fetches full loads in parallel, transforms them eagerly and drops nulls.
 * A SecurityException is reported as an error and gives an empty result.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeConfiguration;
import net.galsazo.pckg.rest.transform.NormalizeSourceName;
import net.galsazo.pckg.transform.TransformDataLoad;

import org.apache.commons.lang3.StringUtils;

public class RestDataLoadSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;

    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestDataLoadSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.transformObjectSetup = SetupSourceId
                .fromTypedId(client.getBaseUrl())
                .andThen(x -> {
                    // A missing field reads as "" and so counts as empty.
                    if (StringUtils.isEmpty(x.path("targetName").asText()) ||
                            StringUtils.isEmpty(x.path("type").asText())) {
                        // null marks the load as dropped.
                        return null;
                    }
                    if (x.path("label").isMissingNode() || x.path("label").isNull()) {
                        x.put("label", "");
                    }
                    return x;
                });
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        try {
            final boolean shallow = ctx.isShallow();
            final String fetchUrl = shallow ? "datamart.listdataloads" : "datamart.getdataloads";
            final PfxCommonService.ChunkDataIterable fetchBuilder = pfxService
                    .fetch(fetchUrl, new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
                            "Unable to fetch data loads", e)));

            Function<ObjectNode, ObjectNode> transform = node -> {
                if (TransformDataLoad.skipDataLoad(node)) {
                    return null;
                }
                // The whole chain, including two new EntityLookup instances, is built again for
                // every node that is not skipped.
                return this.transformObjectSetup.andThen(NormalizeConfiguration.normalizeCalculationConfig(EntityLookup.forSupplier(ctx, pfxService), ctx))
                        .andThen(new NormalizeSourceName(ctx, EntityLookup.forSupplier(ctx, pfxService)))
                        .apply(node);
            };

            if (shallow) {
                Iterator<ObjectNode> it = fetchBuilder.iterator();
                // start fetching eagerly, while still inside the try block
                it.hasNext();
                // Only the first hasNext runs inside the try; a SecurityException raised by later
                // iteration reaches whoever iterates.
                return () -> new TransformingIterator<>(it, transform);
            } else {
                // Collected eagerly, so every fetch and transform happens inside the try; dropped
                // loads appear as null and are filtered out.
                return fetchBuilder.fetchParallel().stream()
                        .map(transform)
                        .filter(Objects::nonNull)
                        .toList();
            }
        } catch (SecurityException e) {
            // Logs the SecurityException's cause and returns an empty result instead of failing
            // the run.
            ctx.error(this.getClass().getSimpleName(), "Insufficient permissions to fetch data loads!", e.getCause());
            return Collections.emptyList();
        }
    }
}
