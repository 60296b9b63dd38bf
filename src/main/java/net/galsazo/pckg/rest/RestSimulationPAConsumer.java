/*
 * Loads PA simulations, their rollups and their scenarios into a target partition, and deletes
 * them on request. On the first call to acceptData or deleteData, init fetches every DMSIM
 * simulation into a cache keyed by business key; rollup and scenario lists are cached only after
 * the first lookup for a key. acceptData imports a simulation missing from the cache and then adds
 * or updates its rollups and scenarios against the cached lists. For a cached simulation it
 * attaches the cached children and sends an update only when the compared fields differ.
 * deleteData removes scenarios, then rollups, then the simulation, and evicts all three cache
 * entries.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.Compatibility_3_8;
import net.galsazo.pckg.Compatibility_5_0;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.CanonicalizeFieldsRank;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformSimulationPA;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

import org.apache.commons.lang3.StringUtils;

public class RestSimulationPAConsumer implements BasicConsumer, DeleteConsumer {

  /**
   * Taken from the client once in the constructor and used for every fetch, import, update and
   * delete call.
   */
  protected PfxCommonService pfxService;

  /**
   * Null until init runs; init uses this null check to run only once, so the caches and
   * normalizeItemFunction are shared by every later call on this instance.
   */
  private Map<BusinessKey, ObjectNode> existingItems = null;
  /**
   * Rollups per simulation key; an absent or empty entry makes getExistingSubobject fetch again.
   */
  private Map<BusinessKey, List<ObjectNode>> existingRollups = null;
  /**
   * Scenarios per simulation key; a simulation without typedId text never gets an entry here.
   */
  private Map<BusinessKey, List<ObjectNode>> existingScenarios = null;
  private Function<ObjectNode, ObjectNode> normalizeItemFunction = null;

  public RestSimulationPAConsumer(PfxClient client) {
    pfxService = client.getCommonService();
  }

  private void init(ProcessingContext ctx) {
    if (existingItems == null) {
      existingItems = new HashMap<>();
      existingRollups = new HashMap<>();
      existingScenarios = new HashMap<>();
      // Fetches the whole simulation collection once, with no criterion.
      Iterable<ObjectNode> it =
          pfxService.fetch(
              "datamart.getfcs/DMSIM",
              e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch PA Simulations!", e));
      for (ObjectNode item : it) {
        BusinessKey key = TransformSimulationPA.businessKey(item);
        // A null typedId fills only the item cache, so the start-up load makes no per-simulation
        // rollup or scenario calls.
        updateCache(key, null, item);
      }
      // Built after the cache load and used by updateItem to prepare the cached item before
      // comparing it.
      normalizeItemFunction = TransformSimulationPA.normalizeItemFunction(ctx, pfxService.getPartition());
    }
  }

  @Override
  public void acceptData(ProcessingContext ctx, ObjectNode item) {
    init(ctx);
    BusinessKey key = TransformSimulationPA.businessKey(item);
    ObjectNode existing = existingItems.get(key);
    if (existing == null) {
      // A key that is not cached is handled as new, including its rollups and scenarios.
      importItem(item);
    } else {
      //when item is in cache and is doing update call, than directly try to take data from cache
      List<ObjectNode> existingRollup = getExistingSubobject(existingRollups, key,"rollups", existing);
      if(existingRollup != null) {
        // putArray replaces any rollups already on the cached node, so the cached list is attached
        // instead of being added to old entries.
        existing.putArray("rollups").addAll(existingRollup);
      }

      List<ObjectNode> existingScenario = getExistingSubobject(existingScenarios, key,"scenarios", existing);
      if (existingScenario != null) {
        existing.putArray("scenarios").addAll(existingScenario);
      }
      // The cached node, now carrying both child lists, is compared with the incoming item.
      updateItem(existing, item);
    }
  }

  /**
   * Returns the cached list for the key, or refreshes that cache from the server and returns what
   * the refresh stored, which can be null when scenarios are asked for and the existing node has
   * no typedId text.
   */
  private List<ObjectNode> getExistingSubobject(Map<BusinessKey, List<ObjectNode>>cache,BusinessKey key, String cacheName, JsonNode existing) {
    //try to take data from cache, if is empty do get data REST  API
    //replace data also in cache, that are now newest
    List<ObjectNode> existingCachedObject = cache.get(key);
    // An empty list counts as a miss, so a simulation with no rollups or scenarios is fetched
    // again on every call.
    if (existingCachedObject != null && !existingCachedObject.isEmpty()) {
      return existingCachedObject;
    }
    // cacheName picks both the refresh method and the list; a name other than "rollups" or
    // "scenarios" refreshes nothing and returns whatever the given cache holds.
    if ("rollups".equalsIgnoreCase(cacheName)) {
      updateRollupsCache(key);
    } else if ("scenarios".equalsIgnoreCase(cacheName)) {
      updateScenariosCache(key,existing.path("typedId"));
    }
    return cache.get(key);
  }

  private ObjectNode getNewImportedItem(BusinessKey key) {
    // Looks up the simulation by uniqueName equal to the business key's string, because the import
    // call does not return the stored node.
    ObjectNode advancedCriterion = PfxCommonService.buildSimpleCriterion("uniqueName","equals", key.toString());

    Iterable<ObjectNode> it =
        pfxService.fetch(
            "datamart.getfcs/DMSIM",
            advancedCriterion,
            e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch PA Simulations!", e));
    Iterator<ObjectNode> iterator = it.iterator();
    // No match gives null, which importItem reports as a failed import.
    if(!iterator.hasNext()) {
      return null;
    } else {
      return iterator.next();
    }
  }

  //do update cache
  private void updateCache(BusinessKey key, JsonNode typedIdNode, ObjectNode item) {
    updateItemCache(key, item);
    // Child caches are refreshed only when a typedId node is given; init passes null, while
    // importItem passes a node from path, which is never null.
    if (typedIdNode != null) {
      // do rollups and scenarios cache only when typedIdNode is not null
      updateRollupsCache(key);
      updateScenariosCache(key, typedIdNode);
    }
  }

  //update Item cache
  private void updateItemCache(BusinessKey key, ObjectNode item) {
    if (existingItems == null) {
      existingItems = new HashMap<>();
    }
    // The item is canonicalized before caching, so later comparisons use that canonical form.
    existingItems.put(key, CanonicalizeFieldsRank.INSTANCE.apply(item));
  }

  //fetch the rollups owned by the simulation and cache them
  private void updateRollupsCache(BusinessKey key) {
    if (existingRollups == null) {
      existingRollups = new HashMap<>();
    }
    // Rollups are linked to their simulation by an owner value: the key's string with "DMSIM." in
    // front.
    ObjectNode rollupAdvancedCriterion = PfxCommonService.buildSimpleCriterion("owner", "equals", "DMSIM."+ key.toString());
    // Replaces the whole entry; an empty result is stored as an empty list.
    existingRollups.put(
        key,
        fetchData(
            "DMR",
            rollupAdvancedCriterion,
            "Unable to fetch simulation rollups"));
  }

  //fetch the scenarios owned by the simulation and cache them
  private void updateScenariosCache(BusinessKey key, JsonNode typedIdNode) {
    String typedId = null;
    // typedId stays null when the node has no text, for example a MissingNode from path.
    if(TransformSimulationPA.isNodeTextExist(typedIdNode)){
      typedId = typedIdNode.asText();
    }
    if (existingScenarios == null) {
      existingScenarios = new HashMap<>();
    }
    // Without a typedId there is nothing to match on, so the method returns and leaves any earlier
    // entry for the key unchanged.
    if(StringUtils.isEmpty(typedId)) {
      return;
    }
    // Scenarios are matched by their ownerTypedId, unlike rollups, which are matched by owner
    // name.
    ObjectNode scenarioAdvancedCriterion = PfxCommonService.buildSimpleCriterion("ownerTypedId", "equals", typedId);
    existingScenarios.put(
        key,
        fetchData(
            "SCN",
            scenarioAdvancedCriterion,
            "Unable to fetch simulation scenarios"));
  }

  private void importItem(ObjectNode item) {
    DataMartCollection.importCollection(
        pfxService, "DMSIM", item, e -> new ProcessingException(item, "Unable to import PA Simulation", e));

    //rollups and scenarios are imported separately:
    //the new item is fetched with getNewImportedItem and added to cache,
    //then rollup Cache, scenario Cache are built based on new item
    BusinessKey key = TransformSimulationPA.businessKey(item);
    // Reads the simulation back after the import to get its stored fields, including typedId.
    ObjectNode newItem = getNewImportedItem(key);

    if (newItem == null) {
      //imported item could not be found
      throw new ProcessingException(item, "Unable to import PA Simulation", new RuntimeException("Unable to import PA Simulation"));
    } else {
      JsonNode typedId = newItem.path("typedId");
      // Loads the server-side rollups and scenarios first, so importData below can update matching
      // children instead of adding duplicates.
      updateCache(key, typedId, newItem);

      Map<String, JsonNode> importData;
      boolean updated;

      importData = null;
      // Rollups are sent unchanged, without enrichment; a true result means the item had a rollups
      // array, even an empty one.
      updated = importData("DMR", TransformSimulationPA.ROLLUP_DESCRIPTOR, "rollups", existingRollups, item, importData);
      if (updated) {
        updateRollupsCache(key);
      }

      if (TransformSimulationPA.isNodeTextExist(typedId)) {
        //import scenarios only when typedId exist
        importData = ImmutableMap.of("ownerTypedId", typedId);
        updated = importData("SCN", TransformSimulationPA.SCENARIO_DESCRIPTOR, "scenarios", existingScenarios, item, importData);
        if (updated) {
          updateScenariosCache(key, typedId);
        }
      }
    }
  }

  private void updateItem(ObjectNode existing, ObjectNode item) {
    // Applies both compatibility steps to the cached and incoming nodes, in this order, before
    // comparing them.
    Compatibility_3_8.PLASMA.andThen(Compatibility_5_0.SYSTEM_FIELDS).accept(existing, item);
    CanonicalizeFieldsRank.INSTANCE.apply(item);
    TransformSimulationPA.normalizeScenario(existing, "rollups");
    TransformSimulationPA.normalizeScenario(existing, "scenarios");
    // The copy is taken after the child arrays are normalized but before normalizeItemFunction
    // runs, and it is passed to updateCollection as the previous state.
    ObjectNode existingItemCopy = existing.deepCopy();
    // Only the fields listed in FIELDS_SimulationPA are compared; changes in other fields alone
    // lead to SKIP.
    List<String> diff =
        ObjectNodeEquivalence.INSTANCE.differentFields(
            normalizeItemFunction.apply(existing), item, TransformSimulationPA.FIELDS_SimulationPA);
    if (diff.isEmpty()) {
      ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
    } else {
      JsonNode originalFields = item.path("fields").deepCopy();
      // When the item has a fields node, it is replaced with a deep copy of itself.
      if (!originalFields.isMissingNode()) {
        item.set("fields", originalFields);
      }
      DataMartCollection.updateCollection(
          pfxService, "DMSIM", item, existingItemCopy, e -> new ProcessingException(item, "Unable to update PA Simulation", e));
    }
  }

  /**
   * Sends each object in item[fieldName] to the server: an update when a cached child has the same
   * descriptor business key, an add otherwise. Returns false only when the field is missing or is
   * not an array.
   */
  private boolean importData(
      String typeCode,
      TypeDescriptor descriptor,
      String fieldName,
      Map<BusinessKey, List<ObjectNode>> existingCache,
      ObjectNode item,
      Map<String, JsonNode> enrichment) {

    //update nodes found in the cache, add the others

    JsonNode nodes = item.path(fieldName);
    // For example, if rollups is a single object and not an array, nothing is sent and the caller
    // skips the cache refresh.
    if (nodes.isMissingNode() || !nodes.isArray()) {
      return false;
    }
    // A missing cache entry leaves existings null, so every node is added.
    List<ObjectNode> existings = existingCache.get(TransformSimulationPA.businessKey(item));
    for (JsonNode node : nodes) {
      // Array elements that are not objects, such as strings or numbers, are skipped.
      if (!node.isObject()) {
        continue;
      }
      if (enrichment != null) {
        // Enrichment changes the incoming item's own child nodes in place.
        enrichment.forEach((k, v) -> ((ObjectNode) node).set(k, v));
      }
      ObjectNode existing = null;
      if (existings != null) {
        // Only cached children with typedId text and an integer version can match, because both
        // values are needed to build oldValue.
        existing =
                        existings.stream()
                                .filter(
                                        e ->
                                                TransformSimulationPA.isNodeTextExist(e.get("typedId"))
                                                        && TransformSimulationPA.isNodeIntegerExist(e.get("version"))
                                                        && descriptor
                                                        .businessKey(e)
                                                        .equals(descriptor.businessKey((ObjectNode) node)))
                                .findFirst()
                                .orElse(null);
      }
      if (existing != null) {
        // The previous state sent to the update holds only typedId and version, for example
        // {"typedId":"X","version":3}.
        ObjectNode oldValue =
            JsonNodeFactory.instance
                .objectNode()
                .put("typedId", existing.get("typedId").asText())
                .put("version", existing.get("version").asInt());
        // Normalization happens only on the update path; added nodes are sent as they are.
        TransformSimulationPA.normalizeScenario((ObjectNode) node, fieldName);
        pfxService.update(
            "update/" + typeCode,
            oldValue,
            (ObjectNode) node,
            new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to import " + fieldName, e)));
      } else {
        pfxService.add(
            "add/" + typeCode,
            (ObjectNode) node,
            new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to import " + fieldName, e)));
      }
    }
    return true;
  }

  //get data using advancedCriterion
  private List<ObjectNode> fetchData(String typeCode, ObjectNode advancedCriterion, String message) {
    // typeCode "DMR" gives the path "fetch/DMR", and "SCN" gives "fetch/SCN".
    Iterable<ObjectNode> nodes =
            pfxService.fetch("fetch/" + typeCode, advancedCriterion, e -> new ProcessingException(getClass().getSimpleName(), message, e));
    Iterator<ObjectNode> iterator = nodes.iterator();
    if (!iterator.hasNext()) {
      // Returns an immutable empty list when nothing is found, and a mutable ArrayList otherwise.
      return Collections.emptyList();
    }
    return Lists.newArrayList(iterator);
  }

  //delete data
  private void deleteData(String typeCode, List<ObjectNode> nodes, String message) {
    if (nodes == null) {
      return;
    }
    // One failure mapper is shared by every delete in the loop.
    Function<Exception, RuntimeException> exception =
        new MapAuthorizationFailure((e) -> new ProcessingException(getClass().getSimpleName(), message, e));
    for (ObjectNode node : nodes) {
      pfxService.delete("delete/" + typeCode, node, exception);
    }
  }

  @Override
  public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
    init(ctx);
    BusinessKey businessKey = TransformSimulationPA.businessKey(item);
    String message = "Unable to delete PA Simulation Scenarios: " + businessKey;
    ObjectNode existing = existingItems.get(businessKey);
    // A simulation that is not cached is not deleted, and false is returned without any server
    // call.
    if(existing != null) {
      // Scenarios and rollups are loaded through the cache, so a cache miss fetches them before
      // they are deleted.
      List<ObjectNode> existingScenario = getExistingSubobject(existingScenarios, businessKey,"scenarios", existing);
      deleteData("SCN", existingScenario, message);
      List<ObjectNode> existingRollup = getExistingSubobject(existingRollups, businessKey,"rollups", existing);
      deleteData("DMR", existingRollup, message);

      // The simulation itself is deleted only after its scenarios and rollups.
      pfxService.delete("datamart.deletefc/DMSIM", existing, new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete PA Simulation: " + businessKey, e)));

      // All three caches are cleared for the key, so a later acceptData with the same key imports
      // the simulation again.
      existingItems.remove(businessKey);
      existingRollups.remove(businessKey);
      existingScenarios.remove(businessKey);
      return true;
    } else {
      return false;
    }
  }
}
