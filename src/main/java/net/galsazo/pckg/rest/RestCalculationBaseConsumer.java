/*
 * Writes calculation items of a subclass-defined type to the server and deletes them. On the first
 * acceptData or deleteData call, init loads every existing item of the type into a map keyed by
 * business key. When supportsRecordSet is true, it also loads a map from record set label to id.
 * Both maps are then read but not reloaded. acceptData sets the record set id, creating unknown
 * record sets, strips "schedules" and restifies the configuration. It then creates or updates the
 * item and saves each schedule against the saved item's typedId. Subclasses supply the type code,
 * descriptor, compared fields and API paths.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.RestifyConfiguration;
import net.galsazo.pckg.transform.TransformDataLoad;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.PackagingUtils;
import net.galsazo.pckg.utils.RecordSetHelper;

public abstract class RestCalculationBaseConsumer
      implements BasicConsumer, DeleteConsumer {

   private final PfxCommonService pfxService;
   /**
    * Null until init runs, so it doubles as the loaded flag; keys come from the descriptor's
    * businessKey.
    */
   private Map<BusinessKey, ObjectNode> existingItems;
   /**
    * Maps record set label to id; stays null when supportsRecordSet is false, and acceptData reads
    * it only when that is true.
    */
   private Map<String, Long> recordSetMap = null;

   protected RestCalculationBaseConsumer(PfxClient client) {
      pfxService = client.getCommonService();
   }

   public abstract String getTypeCode();

   public abstract String getRecordSetTypeCode();

   public abstract TypeDescriptor getTypeDescriptor();

   public abstract List<String> getTypeFields();

   public abstract String getRecordSetLabelFieldName();

   public abstract String getRecordSetIdFieldName();

   public abstract String getSaveCalcApiPath();

   /**
    * Returning false skips record set loading in init and leaves the record set id field unset in
    * acceptData.
    */
   protected boolean supportsRecordSet() {
      return true;
   }

   private void init() {
      if (existingItems == null) {
         if (supportsRecordSet()) {
            // Filled in a local map and assigned to the field only when complete; the callback
            // receives the id first and the label second, so they are swapped to key the map by
            // label.
            Map<String, Long> recordSetMap = new HashMap<>();
            RecordSetHelper.fillRecordSetsByType(pfxService, (x, y) -> recordSetMap.put(y, x), getRecordSetTypeCode());
            this.recordSetMap = recordSetMap;
         }
         // Collectors.toMap throws IllegalStateException if two fetched items share a business
         // key, so init fails and existingItems stays null.
         existingItems = StreamSupport
               .stream(pfxService.fetch("fetch/" + getTypeCode(),
                     e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch %s.".formatted(getTypeCode()), e))
                     .spliterator(), false
               )
               .collect(Collectors.toMap(getTypeDescriptor()::businessKey, Function.identity()));
      }
   }

   @Override
   public void acceptData(ProcessingContext ctx, ObjectNode obj) {
      init();

      if (supportsRecordSet()) {
         String recordSetLabel = obj.path(getRecordSetLabelFieldName()).asText();
         // An unknown label creates the record set once and caches its id, so later objects with
         // the same label reuse it without another call.
         Long recordSetId = recordSetMap.computeIfAbsent(recordSetLabel, k -> RecordSetHelper.createRecordSet(pfxService, ctx, recordSetLabel, getRecordSetTypeCode()));
         obj.put(getRecordSetIdFieldName(), recordSetId);
      }

      // The key is taken from the object as it arrived, before schedules are removed and the
      // configuration is restified.
      ObjectNode existing = existingItems.get(getTypeDescriptor().businessKey(obj));
      // Schedules are detached so they are not sent with the item; they need the saved item's
      // typedId and are saved afterwards.
      JsonNode schedules = obj.remove("schedules");
      RestifyConfiguration.restifyCalculationConfig(EntityLookup.forConsumer(ctx, pfxService), ctx, getTypeDescriptor()).apply(obj);
      ObjectNode item;
      if (existing == null) {
         item = createItem(obj);
      } else {
         item = updateItem(existing, obj);
      }
      processSchedules(schedules, item);
   }

   @SuppressWarnings("unchecked")
   private void processSchedules(JsonNode schedules, ObjectNode item) {
      // A missing or empty schedules node saves nothing.
      if (schedules != null && !schedules.isEmpty()) {
         String id = item.get("typedId").asText();
         ObjectNode filter = PfxCommonService.buildSimpleCriterion("calculableTypedId", "equals", id);
         Iterable<ObjectNode> existingSchedules = pfxService.fetch("fetch/CS",
               filter, e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch %s schedules.".formatted(getTypeCode()), e));
         // Existing schedules are matched by name, and duplicate names make toMap throw; server
         // schedules not named in the input are left as they are.
         Map<String, ObjectNode> existingSchedulesMap = StreamSupport
               .stream(existingSchedules.spliterator(), false)
               .collect(Collectors.toMap(i -> i.path("name").asText(), Function.identity()));
         for (JsonNode schedule : schedules) {
            String name = schedule.path("name").asText();
            // Each schedule element must be a JSON object, otherwise the cast throws
            // ClassCastException.
            ObjectNode scheduleItem = (ObjectNode) schedule;
            ObjectNode existingSchedule = existingSchedulesMap.get(name);
            if (existingSchedule == null) {
               createSchedule(scheduleItem, id);
            } else {
               updateSchedule(existingSchedule, scheduleItem);
            }
         }
      }
   }

   @SuppressWarnings("unchecked")
   private ObjectNode createItem(ObjectNode item) {
      item.remove("status");
      return pfxService.add(getSaveCalcApiPath(), item,
            e -> new ProcessingException(item, "Unable to create %s.".formatted(getTypeCode()), e));
   }

   @SuppressWarnings("unchecked")
   private void createSchedule(ObjectNode schedule, String calculableTypedId) {
      schedule.put("calculableTypedId", calculableTypedId);
      pfxService.add("add/CS", schedule,
            e -> new ProcessingException(schedule, "Unable to create %s schedule.".formatted(getTypeCode()), e));
   }

   @SuppressWarnings("unchecked")
   private void updateSchedule(ObjectNode existing, ObjectNode schedule) {
      // Nothing is sent when the comparator finds them equal; otherwise lastRunDate, typedId and
      // version are copied from the server schedule into the incoming one, and the path uses the
      // id parsed from the existing schedule.
      if (TransformDataLoad.COMPARE_SCHEDULE.compare(existing, schedule) != 0) {
         ProcessingMarkers.copyField(existing, schedule, "lastRunDate");
         ProcessingMarkers.copyField(existing, schedule, "typedId");
         ProcessingMarkers.copyField(existing, schedule, "version");
         pfxService.update("update/CS/" + PackagingUtils.parseItemId(existing), existing, schedule,
               e -> new ProcessingException(schedule, "Unable to update %s schedule.".formatted(getTypeCode()), e));
      }
   }

   @SuppressWarnings("unchecked")
   private ObjectNode updateItem(ObjectNode existing, ObjectNode item) {
      // "status" is removed from both sides so it is neither compared nor sent.
      existing.remove("status");
      item.remove("status");
      return pfxService.update(getSaveCalcApiPath(), existing, item, this::compareItems,
            e -> new ProcessingException(item, "Unable to update %s.".formatted(getTypeCode()), e));
   }

   /**
    * Passed to update as the diff step; the result comes from updateExistingOnDiff over the
    * subclass's type fields only.
    */
   private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
      return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, getTypeFields());
   }

   @Override
   public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
      init();

      // Returns true only when a loaded item has the same business key and its delete was issued;
      // an unknown key returns false without a server call.
      BusinessKey businessKey = getTypeDescriptor().businessKey(obj);
      ObjectNode existing = existingItems.get(businessKey);
      if (existing != null) {
         pfxService.delete("delete/" + getTypeCode(), existing, new MapAuthorizationFailure(
               e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete %s: %s".formatted(getTypeCode(), businessKey), e)));
         return true;
      } else {
         return false;
      }
   }
}
