/*
 * Reads all configuration wizards from the server and hands them out with each one rewritten as it
 * is read. getData runs the fetch once, and every iterator drawn from the returned Iterable wraps
 * a new iterator over that result in a TransformingIterator, which applies the setup function per
 * element.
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

/** Fetches configuration wizards through the REST endpoint. */
public class RestConfigurationWizardSupplier implements BasicSupplier {

    protected PfxCommonService pfxService;

    private final Function<ObjectNode, ObjectNode> transformObjectSetup;

    public RestConfigurationWizardSupplier(final PfxClient client) {
        this.pfxService = client.getCommonService();
        // Sets a source id derived from the typedId and this client's base URL first, then strips
        // the system fields.
        this.transformObjectSetup =
                SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> it = pfxService.fetch(
                "fetch/CW",
                e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch configuration wizards", e));
        return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
    }
}
