/*
 * Reads dashboards from the server and returns them lazily through a transformation chain. It
 * reads a single dashboard when the context's single-item filter yields a REST id, otherwise all
 * of them. The chain always sets source ids from typedId and strips system fields. From partition
 * version 15.0.0-SNAPSHOT on, it maps tree node ids to folders. For non-shallow contexts, it also
 * unfolds and normalizes the configuration. RestDashboardConsumer also calls readAllFolders, to
 * resolve folders in the opposite direction.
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
import net.galsazo.pckg.processing.element.NodeIdToFolder;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeConfiguration;
import net.galsazo.pckg.transform.TransformDashboard;
import net.galsazo.pckg.utils.VersionUtils;

public class RestDashboardSupplier implements BasicSupplier {

    private final PfxCommonService pfxService;

    public RestDashboardSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // A null id means the context has no single-item filter for dashboards, and the full list
        // is fetched.
        final String dashBoardId = RestSupplierFactory.getRestIdFromSingleItemFilter(ctx, TransformDashboard.DESCRIPTOR.getName(), pfxService.getBaseUrl());
        final MapAuthorizationFailure exceptionHandler = new MapAuthorizationFailure(
                e -> ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch dashboards!", e),
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch dashboards", e)
        );
        Function<ObjectNode, ObjectNode> transformation = SetupSourceId.fromTypedId(pfxService.getBaseUrl()).andThen(RemoveFields.SYSTEM);
        if (VersionUtils.isSameOrNewer(pfxService.getPartitionVersion(), "15.0.0-SNAPSHOT")) {
            // The whole folder tree is read here, eagerly, once per getData call.
            transformation = transformation.andThen(new NodeIdToFolder(readAllFolders()));
        }
        // Shallow contexts skip unfolding and normalizing the configuration.
        if (!ctx.isShallow()) {
            transformation = transformation.andThen(new UnfoldField(ctx, "configuration"))
                    .andThen(NormalizeConfiguration.normalizeInputs(EntityLookup.forSupplier(ctx, pfxService), ctx));
        }
        final Iterable<ObjectNode> it;
        if (dashBoardId == null) {
            it = pfxService.fetch("fetch/DB", exceptionHandler);
        } else {
            // A single-item read uses get with the id in the path instead of fetch.
            it = pfxService.get("fetch/DB/" + dashBoardId, exceptionHandler);
        }

        // An effectively final copy is needed because transformation is reassigned above and the
        // lambda must capture a final value.
        final Function<ObjectNode, ObjectNode> transformObjects = transformation;
        return () -> new TransformingIterator<>(it.iterator(), transformObjects);
    }

    public Iterable<ObjectNode> readAllFolders() {
        // Requests the DBTREE tree with a maxDepth equals 20 criterion and returns the rowChunking
        // view of the result.
        return pfxService.fetch(
                "treemanager.fetchtree/DBTREE",
                PfxCommonService.buildSimpleCriterion("maxDepth", "equals", "20"),
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get dashboard tree!", e)
        ).rowChunking();
    }
}
