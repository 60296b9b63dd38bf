/*
 * Fetches all claim types once and gives them out with the source id set up and system fields
 * removed, each item transformed as iteration reaches it.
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

public class RestClaimTypeSupplier implements BasicSupplier {
  private final PfxCommonService pfxService;
  private final Function<ObjectNode, ObjectNode> transformObjectSetup;

  public RestClaimTypeSupplier(final PfxClient client) {
    this.pfxService = client.getCommonService();
    this.transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(RemoveFields.SYSTEM);
  }

  @Override
  public Iterable<ObjectNode> getData(final ProcessingContext ctx) {
    Iterable<ObjectNode> it = pfxService.fetch("fetch/CLT",
            e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch claim types.", e)
    );
    // Each iterator walks the same fetched Iterable, and the transform runs per element when it is
    // reached.
    return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
  }

}
