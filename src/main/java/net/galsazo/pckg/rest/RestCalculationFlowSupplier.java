/*
 * Reads every calculation flow from the server and returns each one lazily, with a source id set
 * from its typedId. Fetch failures go through MapAuthorizationFailure with two handlers: one logs
 * an error on the context with a permissions message, the other builds a ProcessingException.
 * Unlike RestCalculationBaseSupplier, it removes no fields, fetches no schedules and normalizes no
 * configuration.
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
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;

public class RestCalculationFlowSupplier implements BasicSupplier {

   protected PfxCommonService pfxService;
   private final Function<ObjectNode, ObjectNode> transformObjectSetup;

   public RestCalculationFlowSupplier(PfxClient client) {
      pfxService = client.getCommonService();
      transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl());
   }

   @Override
   public Iterable<ObjectNode> getData(ProcessingContext ctx) {
      Iterable<ObjectNode> it = pfxService
            .fetch("fetch/CF",
                  new MapAuthorizationFailure(
                        e -> ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch calculation flows!", e),
                        e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch calculation flows!", e)
                  )
            );
      // Each iterator() call walks the same fetched flows again and applies the source id setup
      // per entry.
      return () -> new TransformingIterator<>(it.iterator(), transformObjectSetup);
   }
}
