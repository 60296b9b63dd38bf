/*
 * Supplies all users, each passed through a source-id setup and system-field removal. Fetching
 * starts only after a role check, and errors are split between permission reports on the context
 * and ProcessingExceptions.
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

public class RestUserSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestUserSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        // Each user gets a source id built from its typedId and the client base URL, then loses
        // its system fields.
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // A caller with neither USERADMIN nor ADMIN gets an error on the context and an empty
        // result; no fetch is attempted.
        if (!pfxService.hasRoles(Arrays.asList("USERADMIN", "ADMIN"),
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch user profile!", e))) {
            ctx.error(getClass().getSimpleName(),
                    "Insufficient permissions to fetch users, user administration role is required!", null);
            return Collections.emptyList();
        }

        Iterable<ObjectNode> it = pfxService.fetch("fetch/U",
                new MapAuthorizationFailure(e ->
                        ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch users!", e),
                        e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch users", e)));
        // The transform runs lazily, item by item, on each iterator obtained from the result.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
