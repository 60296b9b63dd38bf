/*
 * Supplies all user groups, each passed through a source-id setup and system-field removal.
 * Nothing is fetched unless the caller holds one of the USERADMIN or ADMIN roles.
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

public class RestUserGroupSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;
    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestUserGroupSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        // Records get a source id derived from their typedId and the client base URL, after which
        // system fields are removed.
        transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
                .andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // Without either role an error is reported to the context and an empty list is returned in
        // place of an exception.
        if (!pfxService.hasRoles(Arrays.asList("USERADMIN", "ADMIN"),
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch user profile!", e))) {
            ctx.error(getClass().getSimpleName(),
                    "Insufficient permissions to fetch user groups, user administration role is required!", null);
            return Collections.emptyList();
        }

        Iterable<ObjectNode> it = pfxService.fetch("fetch/UG",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch user groups", e));
        // Every iteration wraps it.iterator() in a TransformingIterator, so items are transformed
        // lazily as they are read.
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
