/*
 * Reads all data sources from the server and returns them as a fully built list. Each one gets its
 * source id from the base URL, its fields and rank canonicalized, and its source id normalized
 * against an entity lookup. It also serves the data entitlements of one source, looked up by
 * unique name. The partition is recorded first, and a SecurityException becomes an error on the
 * context plus an empty result.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.DataSourceSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.CanonicalizeFieldsRank;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeSourceId;

public class RestDataSourceSupplier implements DataSourceSupplier {

    private final PfxCommonService pfxService;
	private final Function<ObjectNode, ObjectNode> transformObjectSetup;
	private final EntityLookup entityLookup;

    public RestDataSourceSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
        		.andThen(CanonicalizeFieldsRank.INSTANCE);
        this.entityLookup = new EntityLookup(pfxService);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {

        ctx.processingMap().put("SOURCE_partition", pfxService.getPartition());

        try {
            // Built on every call because NormalizeSourceId takes this call's context. The
            // entityLookup instance is shared across calls.
            Function<ObjectNode, ObjectNode> transform = transformObjectSetup
					.andThen(new NormalizeSourceId(ctx, entityLookup));
			// Fetched eagerly with fetchParallel and collected with toList, so any
			// SecurityException arises inside the try. The returned list cannot be modified.
			return pfxService.fetch("datamart.getfcs/DMDS",
							new MapAuthorizationFailure(
									e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch data sources", e)))
					.fetchParallel().stream()
					.map(transform)
					.toList();
        } catch(SecurityException e) {
            ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch data sources!", e.getCause());
            return Collections.<ObjectNode>emptyList();
        }
    }

	@Override
	public Iterable<ObjectNode> getDataEntitlements(ProcessingContext ctx, ObjectNode item) {

		// Throws NullPointerException if the item has no "uniqueName".
		String name = item.get("uniqueName").asText();

		ObjectNode filter = ctx.objectMapper().createObjectNode().put("sourceName", name);

		return pfxService.fetch("datamart.fetchentitlements", filter,
						new MapAuthorizationFailure(
								e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch data entitlements", e)))
				.rowChunking();
	}

}
