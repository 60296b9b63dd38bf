/*
 * Supplies business roles fetched through the common service, but only after pfxService.hasRoles
 * accepts the USERADMIN/ADMIN role list; otherwise it warns and supplies nothing. Each fetched
 * record passes through a transform composed once in the constructor, which sets up the source id
 * from typedId and the client's base URL and then removes system fields.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;

public class RestBusinessRoleSupplier implements BasicSupplier {
    protected PfxCommonService pfxService;

    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestBusinessRoleSupplier(PfxClient client) {
        pfxService = client.getCommonService();

        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        if (!pfxService.hasRoles(Arrays.asList("USERADMIN", "ADMIN"), e ->
                new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch user profile!", e))) {
            ctx.warn(this.getClass().getSimpleName(),
                    "Insufficient permissions to fetch business roles, user administration role is required!", null);
            // Without the required role no fetch is attempted, and the empty list lets processing
            // go on without business roles.
            return Collections.emptyList();
        }

        // The first handler reports insufficient permissions through ctx.error; the second wraps
        // other failures into a ProcessingException.
        Iterable<ObjectNode> it = pfxService.fetch("fetch/BR",
                new MapAuthorizationFailure(e -> ctx.error(this.getClass().getSimpleName(),
                        "Insufficient permissions to fetch business roles!", e),
                        e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch business roles", e)));
        // Each iterator() call creates a fresh TransformingIterator over the fetched result, so
        // the transform runs as the records are iterated.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
