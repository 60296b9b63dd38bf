/*
 * Reads every item of a subclass-defined calculation type and returns the items lazily
 * transformed. Unless the context is shallow, each item's schedules are fetched by its typedId and
 * appended to its "schedules" array. The item then gets a source id from its typedId, loses system
 * fields and has its configuration normalized.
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
import net.galsazo.pckg.rest.transform.NormalizeConfiguration;

/**
 * Base methods for supplying all calculation types
 */
public abstract class RestCalculationBaseSupplier implements BasicSupplier {

   private final PfxCommonService pfxService;
   /**
    * Built once in the constructor; configuration normalization is chained onto it per entry in
    * getData because it needs the context.
    */
   private final Function<ObjectNode, ObjectNode> transformObjectSetup;

   protected RestCalculationBaseSupplier(PfxClient client) {
      pfxService = client.getCommonService();
      transformObjectSetup = SetupSourceId.fromTypedId(client.getBaseUrl())
            .andThen(RemoveFields.SYSTEM);
   }

   public abstract String getTypeCode();

   @Override
   public Iterable<ObjectNode> getData(ProcessingContext ctx) {
      Iterable<ObjectNode> calculations = pfxService.fetch("fetch/" + getTypeCode(),
            e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch %s.".formatted(getTypeCode()), e));
      // Each iterator() call wraps the same fetched items, and schedule fetches happen one per
      // entry as iteration reaches it, not up front.
      return () -> new TransformingIterator<>(calculations.iterator(), entry -> {
         if (!ctx.isShallow()) {
            String id = entry.get("typedId").asText();
            ObjectNode filter = PfxCommonService.buildSimpleCriterion("calculableTypedId", "equals", id);
            Iterable<ObjectNode> schedules = pfxService.fetch("fetch/CS",
                  filter, e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch %s schedules.".formatted(getTypeCode()), e));
            // withArray creates the array when absent, so schedules are added to whatever the
            // entry already holds.
            schedules.forEach(schedule -> entry.withArray("schedules").add(schedule));
         }
         return transformObjectSetup
               .andThen(NormalizeConfiguration.normalizeCalculationConfig(EntityLookup.forSupplier(ctx, pfxService), ctx))
               .apply(entry);

      });
   }
}
