/*
 * Reads PA simulations from the source partition as JSON nodes for the processing pipeline.
 * getData fetches the DMSIM simulations, either all of them or only the one named by a
 * singleItemFilter in the context. Each node is then passed through a chain: the source id is set
 * from the client's base URL, the fields are canonicalized, and, unless the context is shallow,
 * TransformScenario attaches the simulation's scenarios and rollups. A SecurityException from the
 * fetch is logged and gives an empty result.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.CanonicalizeFieldsRank;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformSimulationPA;

public class RestSimulationPASupplier implements BasicSupplier {

  protected PfxCommonService pfxService;

  /**
   * The full chain; it also calls the server once or twice for each simulation, in
   * TransformScenario.
   */
  private final Function<ObjectNode, ObjectNode> transformObjectSetup;
  /**
   * The shallow chain leaves out TransformScenario, so no extra calls are made and no scenarios or
   * rollups arrays are added.
   */
  private final Function<ObjectNode, ObjectNode> transformShallowObjectSetup;

  public RestSimulationPASupplier(PfxClient client) {
    pfxService = client.getCommonService();
    transformShallowObjectSetup =
        SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(CanonicalizeFieldsRank.INSTANCE);
    transformObjectSetup =
        SetupSourceId.fromTypedId(client.getBaseUrl()).andThen(CanonicalizeFieldsRank.INSTANCE).andThen(new TransformScenario());
  }

  @Override
  public Iterable<ObjectNode> getData(ProcessingContext ctx) {
    // The source partition is recorded in the processing map before any data is fetched.
    ctx.processingMap().put("SOURCE_partition", pfxService.getPartition());
    String uniqueName = getSingleItemUniqueName(ctx);
    try {
      // A null criterion means no filter, so every simulation is fetched.
      ObjectNode criterion =
              uniqueName != null
                      ? PfxCommonService.buildSimpleCriterion("uniqueName", "equals", uniqueName)
                      : null;
      Iterable<ObjectNode> fetched =
          pfxService.fetch(
              "datamart.getfcs/DMSIM",
              criterion,
              new MapAuthorizationFailure(
                  e1 -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch PA Simulations", e1)));
      Iterator<ObjectNode> it = fetched.iterator();
      // touch the iterator inside the try block
      it.hasNext();
      // Each call to iterator() wraps the same underlying iterator, so once one pass has used it
      // up, a second pass finds no items.
      return () -> new TransformingIterator<>(it, ctx.isShallow() ? transformShallowObjectSetup : transformObjectSetup);
    } catch (SecurityException e) {
      // The error is logged with the exception's cause, and an empty result lets the rest of
      // processing go on.
      ctx.error(getClass().getSimpleName(),"Insufficient permissions to fetch PA Simulations!", e.getCause());
      return Collections.emptyList();
    }
  }

  private class TransformScenario extends TransformElement {
    
    private List<ObjectNode> fetch(String apiPath, ObjectNode advancedCriterion, String errorMessage) {
      // getClass() here is TransformScenario, so failures are reported under that class name.
      MapAuthorizationFailure failure = new MapAuthorizationFailure((e) -> new ProcessingException(getClass().getSimpleName(), errorMessage, e));
      Iterable<ObjectNode> results = pfxService.fetch(apiPath, advancedCriterion, failure);
      Iterator<ObjectNode> iterator = results.iterator();
      if (!iterator.hasNext()) {
        return Collections.emptyList();
      }
      return Lists.newArrayList(iterator);
    }

    @Override
    public ObjectNode apply(ObjectNode jsonNodes) {
      // Both arrays are reset first, so a node with no typedId or uniqueName still leaves with
      // empty scenarios and rollups arrays.
      jsonNodes.putArray("scenarios");
      jsonNodes.putArray("rollups");
      if (TransformSimulationPA.isNodeTextExist(jsonNodes.path("typedId"))) {
        String typedId = jsonNodes.path("typedId").asText();
        // Scenarios are fetched by the simulation's typedId, which is part of the path, with no
        // criterion.
        List<ObjectNode> scenarios = fetch("scenario.fetch/" + typedId, null, "Unable to fetch PA Simulation Scenarios");
        if (!scenarios.isEmpty()) {
          jsonNodes.putArray("scenarios").addAll(scenarios);
        }
      }
      if (TransformSimulationPA.isNodeTextExist(jsonNodes.path("uniqueName"))) {
        String uniqueName = jsonNodes.path("uniqueName").asText();
        // Rollups are matched by owner "DMSIM." plus the uniqueName, the same owner format
        // RestSimulationPAConsumer uses when it looks up rollups.
        ObjectNode advancedCriterion = PfxCommonService.buildSimpleCriterion("owner", "equals", "DMSIM." + uniqueName);
        List<ObjectNode> rollups = fetch("datamart.getrollups", advancedCriterion, "Unable to fetch PA Simulations Rollups");
        if (!rollups.isEmpty()) {
          jsonNodes.putArray("rollups").addAll(rollups);
        }
      }
      return jsonNodes;
    }
  }

  private String getSingleItemUniqueName(ProcessingContext ctx) {
    Object item = ctx.get("singleItemFilter");
    if (item instanceof ObjectNode node) {
      // A missing uniqueName, or a JSON null, gives null, so the whole collection is fetched.
      return node.path("uniqueName").asText(null);
    }
    return null;
  }
}
