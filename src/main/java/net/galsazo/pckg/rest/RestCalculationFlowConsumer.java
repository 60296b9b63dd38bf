/*
 * Saves calculation flows ("CF") to the server and removes them. init runs on the first call with
 * that call's context. It loads all existing flows keyed by business key, with the create date set
 * and "configuration" unfolded, and builds the FoldField that folds configuration back before
 * sending. A new flow is added only if it is a draft or has a configuration. An existing draft is
 * updated in place. An existing non-draft flow is added again only when its content differs, after
 * past starting dates in changed entries are reverted. Deleting a configured non-draft flow adds a
 * non-draft entry holding just its uniqueName and logs that deletion is scheduled.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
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
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformCalculationFlow;

public class RestCalculationFlowConsumer implements BasicConsumer, DeleteConsumer {

   private static final String STARTING_DATE = "startingDate";
   /**
    * Fields compared per configuration entry to find which ones changed.
    */
   private static final List<String> ENTRY_FIELDS = Arrays.asList(
         "formulaName",
         "name",
         "numberOfTimeUnits",
         "repeatAfterFailure",
         STARTING_DATE,
         "timeUnit",
         "periodic"
   );

   protected PfxCommonService pfxService;
   /**
    * Null until init, which sets this and foldConfiguration together.
    */
   private Map<BusinessKey, ObjectNode> existingItems = null;
   /**
    * Built with the context of the first init call and reused for every later item.
    */
   private FoldField foldConfiguration = null;

   public RestCalculationFlowConsumer(PfxClient client) {
      pfxService = client.getCommonService();
   }

   private void init(ProcessingContext ctx) {
      if (existingItems == null) {
         Iterable<ObjectNode> it = pfxService
               .fetch("fetch/CF",
                     e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch calculation flows!", e));
         existingItems = TransformCalculationFlow.collectItems(it,
               TransformCalculationFlow.TRANSFORM_setupCreateDate.andThen(new UnfoldField(ctx, "configuration")));
         foldConfiguration = new FoldField(ctx, "configuration");
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public void acceptData(ProcessingContext ctx, ObjectNode item) {
      init(ctx);

      ObjectNode existing = existingItems.get(TransformCalculationFlow.businessKey(item));
      if (existing == null) {
         // A new flow that is neither a draft nor has a configuration object is not sent at all.
         if (isDraft(item) || hasConfiguration(item)) {
            createItem(item);
         }
      } else if (isDraft(item)) {
         updateItem(existing, item);
      } else {
         // Mutates item so that a changed starting date in the past reverts to the stored value
         // before content is compared.
         prepareItemForChangeDetection(ctx, existing, item);
         if (hasSameContent(existing, item)) {
            // Marked SKIP so the unchanged flow is not sent.
            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
         } else {
            // A changed non-draft flow goes through add, not update.
            createItem(item);
         }
      }
   }

   private static boolean hasConfiguration(ObjectNode item) {
      return item.path("configuration").isObject();
   }

   @SuppressWarnings("unchecked")
   private static boolean isDraft(ObjectNode item) {
      // A missing or non-boolean "draft" reads as false.
      return item.path("draft").asBoolean();
   }

   private void prepareItemForChangeDetection(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
      // Runs only when both sides hold a configuration object; entries are matched by "id", and
      // duplicate ids make toMap throw.
      if (hasConfiguration(existing) && hasConfiguration(item)) {
         Map<String, JsonNode> existingEntriesMap = StreamSupport
               .stream(existing.path("configuration").path("entries").spliterator(), false)
               .collect(Collectors.toMap(e -> e.path("id").asText(), Function.identity()));

         // Taken once so every entry is checked against the same moment.
         LocalDateTime now = LocalDateTime.now();

         item.path("configuration").path("entries").forEach(i -> {
            String entryId = i.path("id").asText();
            JsonNode existingNodeToCompare = existingEntriesMap.get(entryId);
            // Entries with no stored counterpart keep their starting date as given.
            if (existingNodeToCompare != null) {
               List<String> differentFields = ObjectNodeEquivalence.INSTANCE
                     .differentFields((ObjectNode) i, (ObjectNode) existingNodeToCompare, ENTRY_FIELDS);
               if (differentFields.contains(STARTING_DATE)) {
                  String startingDateString = i.path(STARTING_DATE).asText();
                  LocalDateTime startingDate = parseStartingDate(startingDateString);
                  // A starting date equal to now is not before it and is kept; a changed value
                  // earlier than now is logged as a warning and replaced by the stored value, even
                  // when that stored value is also past.
                  if (startingDate.isBefore(now)) {
                     BusinessKey bk = TransformCalculationFlow.businessKey(item);
                     String message = "%s: startingDate field in entry %s is in past, value will not be changed.".formatted(bk, entryId);
                     ctx.warn(item, bk, message, null);
                     ((ObjectNode) i).put(STARTING_DATE, existingNodeToCompare.path(STARTING_DATE).asText());
                  }
               }
            }
         });
      }
   }

   /**
    * A local value such as 2030-01-01T10:00 is used as is. A zoned value such as
    * 2030-01-01T10:00+02:00 becomes the same instant in the system default zone, the zone of now.
    * Text neither parser accepts throws DateTimeParseException.
    */
   private static LocalDateTime parseStartingDate(String startingDateString) {
      try {
         return LocalDateTime.parse(startingDateString);
      } catch (DateTimeParseException e) {
         return ZonedDateTime.parse(startingDateString).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
      }
   }

   private boolean hasSameContent(ObjectNode existing, ObjectNode item) {
      // Equivalence over the two named fields, used for SKIP in acceptData and for the null return
      // in compareItems.
      return ObjectNodeEquivalence.INSTANCE.equals(existing, item, Lists.newArrayList("configuration", "disableOnServiceRole"));
   }

   /**
    * Diff step for update: returns null when the content matches. Otherwise it builds a fresh node
    * holding the stored typedId and every FIELDS_CF field present in the new item, with
    * configuration folded.
    */
   private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
      if (hasSameContent(existingItem, newItem)) {
         return null;
      }
      ObjectNode retVal = newItem.objectNode();
      ProcessingMarkers.copyField(existingItem, retVal, "typedId");
      TransformCalculationFlow.FIELDS_CF.forEach(name -> {
         // Fields set to JSON null are still copied; only absent ones are skipped.
         if (!newItem.path(name).isMissingNode()) {
            retVal.set(name, newItem.get(name));
         }
      });
      foldConfiguration.apply(retVal);
      return retVal;
   }

   @SuppressWarnings("unchecked")
   private ObjectNode createItem(ObjectNode item) {
      ObjectNode folded = foldConfiguration.apply(item);
      return pfxService.add("add/CF", folded,
            e -> new ProcessingException(item, "Unable to create calculation flow", e));
   }

   @SuppressWarnings("unchecked")
   private ObjectNode updateItem(ObjectNode existing, ObjectNode item) {
      String typedId = existing.path("typedId").asText();
      // typedId must contain a '.', else substring throws; only the part before the first one
      // enters the path, so a typedId X.Y gives update/CF/X.
      return pfxService.update("update/CF/" + typedId.substring(0, typedId.indexOf('.')),
            existing, item,
            this::compareItems,
            e -> new ProcessingException(item, "Unable to update calculation flow", e));
   }

   @Override
   public boolean deleteData(ProcessingContext ctx, ObjectNode formula) {
      init(ctx);

      BusinessKey businessKey = TransformCalculationFlow.businessKey(formula);
      ObjectNode existing = existingItems.get(businessKey);
      if (existing != null) {
         MapAuthorizationFailure exceptionMapper = new MapAuthorizationFailure(
               e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete calculation flow: " + businessKey, e));
         // Drafts are deleted through the CFS path.
         if (isDraft(existing)) {
            pfxService.delete("delete/CFS", existing, exceptionMapper);
         } else if (existing.path("configuration").isMissingNode() || existing.path("configuration").isNull()) {
            return false;
         } else {
            // The deletion request is a non-draft flow holding only uniqueName, sent through add,
            // so removal is scheduled rather than immediate.
            ObjectNode deleteItem = existing.objectNode();
            deleteItem.set("uniqueName", existing.get("uniqueName"));
            deleteItem.put("draft", false);
            pfxService.add("add/CF", deleteItem, exceptionMapper);
            ctx.info(getClass().getSimpleName(),
                  "Calculation Flow '" + businessKey + "' was scheduled for deletion, it cannot be deleted immediatelly.");
         }
         return true;
      }
      return false;
   }

}
