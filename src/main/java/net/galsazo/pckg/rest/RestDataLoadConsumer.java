/*
 * Writes data loads to the service, as an import for new loads and as an upsert over existing
 * ones. On first use it caches the existing loads by business key. In shallow mode it reads the
 * list endpoint sequentially; otherwise it fetches full loads in parallel. Each incoming item
 * first has its calculation config and source name rewritten. It is then imported, compared with
 * the cached load and skipped if unchanged, or imported again carrying the stored identity fields.
 * Schedules that match stored ones inherit their run date and identity. Deletion removes each
 * schedule and then the load, but refuses loads whose status shows work in progress.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.Compatibility_3_8;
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
import net.galsazo.pckg.rest.transform.RestifySourceName;
import net.galsazo.pckg.transform.TransformDataLoad;

public class RestDataLoadConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    /**
     * Null until init completes; the null check makes init run once.
     */
    private Map<BusinessKey, ObjectNode> existingItems = null;
    private Function<ObjectNode, ObjectNode> normalizeItemFunction = null;

    public RestDataLoadConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init(ProcessingContext ctx) {
        if (existingItems == null) {
            // The shallow flag of the first call decides the endpoint; shallow reads are
            // sequential, full reads use fetchParallel.
            final boolean shallow = ctx.isShallow();
            final String fetchUrl = shallow ? "datamart.listdataloads" : "datamart.getdataloads";
            final PfxCommonService.ChunkDataIterable fetchBuilder = this.pfxService.fetch(fetchUrl,
                    e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch data loads!", e));

            final Iterable<ObjectNode> items = shallow ? fetchBuilder : fetchBuilder.fetchParallel();
            // Filled locally and published only at the end, so if the fetch throws midway the
            // field stays null and the next call retries.
            final Map<BusinessKey, ObjectNode> existingItems = new HashMap<>();
            for (ObjectNode item : items) {
                if (TransformDataLoad.skipDataLoad(item)) {
                    continue;
                }
                final BusinessKey businessKey = TransformDataLoad.businessKey(item);
                // On duplicate keys the later load replaces the earlier one and a warning is
                // raised; for example, three loads with one key give two warnings and keep the
                // last.
                final Object existed = existingItems.put(businessKey, item);
                if (existed != null) {
                    ctx.warn(item, TransformDataLoad.businessKey(item),
                            ("There are more data loads of the same "
                                    + "target, type and label that match the business key '%s'!"
                                    + " Disambiguate them with different labels.")
                                    .formatted(businessKey),
                            null);
                }
            }
            this.existingItems = existingItems;
            normalizeItemFunction = TransformDataLoad.normalizeItemFunction(ctx);
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        this.init(ctx);

        // The key is taken before the restify steps below change the item.
        final ObjectNode existing = this.existingItems.get(TransformDataLoad.businessKey(item));
        // Both steps change item in place (their results are ignored), so both the import and the
        // comparison in updateItem see the rewritten item.
        RestifyConfiguration.restifyCalculationConfig(EntityLookup.forConsumer(ctx, pfxService), ctx, TransformDataLoad.DESCRIPTOR).apply(item);
        new RestifySourceName(ctx, EntityLookup.forConsumer(ctx, pfxService)).apply(item);
        if (existing == null) {
            this.importItem(ctx, null, item);
        } else {
            this.updateItem(ctx, existing, item);
        }
    }

    private void importItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // existing is non-null only on the update path; a plain import copies nothing.
        if (existing != null) {
            // A busy stored load aborts the upsert; the warning is recorded inside
            // isImportDisallowed.
            if (isImportDisallowed(ctx, existing)) {
                return;
            }
            // Copy fields for upsert
            ProcessingMarkers.copyField(existing, item, "typedId");
            ProcessingMarkers.copyField(existing, item, "version");
            // Every name in FIELDS_Ignore goes through the same copyField as typedId and version.
            TransformDataLoad.FIELDS_Ignore.forEach(x -> ProcessingMarkers.copyField(existing, item, x));
        }
        // With no existing load, no schedule can match, so this only converts textual intervals.
        updateSchedules(existing, item);
        // The import endpoint takes a wrapper object whose dataLoads array holds this single item.
        final ObjectNode message = item.objectNode();
        message.putArray("dataLoads").add(item);
        pfxService.add("datamart.importdataloads", message, e -> new ProcessingException(item, "Unable to import data load", e));
    }

    private void updateItem(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // The original node is kept, so the finally block below can tell whether the item lacked
        // the field before it was borrowed.
        final JsonNode incLoadDate = item.path("incLoadDate");
        // Borrowing the stored date makes the comparison and the import see the stored value
        // instead of a missing one.
        if (incLoadDate.isMissingNode() && !existing.path("incLoadDate").isMissingNode()) {
            item.set("incLoadDate", existing.get("incLoadDate"));
        }
        Compatibility_3_8.PLASMA.accept(existing, item);
        final List<String> diff = ObjectNodeEquivalence.INSTANCE
                .differentFields(normalizeItemFunction.apply(existing.deepCopy()), item, TransformDataLoad.FIELDS_Accept);
        if (diff.isEmpty()) {
            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
        } else {
            // Unchanged schedules are left out of the request; updateSchedules then iterates
            // nothing.
            if (!diff.contains("schedules")) {
                item.remove("schedules");
            }
            try {
                this.importItem(ctx, existing, item);
            } finally {
                // Runs even when the import throws, so a borrowed incLoadDate never stays on the
                // item.
                if (incLoadDate.isMissingNode()) {
                    item.remove("incLoadDate");
                }
            }
        }
    }

    /**
     * For each object-valued schedule of item, the first stored schedule that COMPARE_SCHEDULE
     * calls equal supplies lastRunDate, typedId and version.
     */
    private void updateSchedules(JsonNode existing, JsonNode item) {
        JsonNode existingSchedules = existing == null ? MissingNode.getInstance() : existing.path("schedules");
        JsonNode itemSchedules = item.path("schedules");

        for (JsonNode x : itemSchedules) {
            // Non-object entries are skipped; a missing schedules field gives a loop with no
            // iterations.
            if (!(x instanceof ObjectNode supplied)) {
                continue;
            }
            // Converts a textual interval to a number, e.g. "60" becomes 60; non-numeric text
            // makes Integer.valueOf throw NumberFormatException.
            if (supplied.path("interval").isTextual()) {
                supplied.put("interval", Integer.valueOf(supplied.path("interval").asText()));
            }

            ObjectNode matching = null;
            for (JsonNode current : existingSchedules) {
                if (TransformDataLoad.COMPARE_SCHEDULE.compare(supplied, current) == 0) {
                    // Stored schedule entries must be objects, otherwise this cast throws
                    // ClassCastException.
                    matching = (ObjectNode) current;
                    break;
                }
            }
            if (matching != null) {
                ProcessingMarkers.copyField(matching, supplied, "lastRunDate");
                ProcessingMarkers.copyField(matching, supplied, "typedId");
                ProcessingMarkers.copyField(matching, supplied, "version");
            }
        }
    }

    /**
     * Status values that block both upsert and delete of a stored load.
     */
    private static final List<String> DISALLOWED_IMPORT_STATUSES = Arrays.asList(
            "PENDING",
            "SCHEDULED",
            "PROCESSING",
            "SCHEDULED_DIRTY"
    );

    /**
     * Check defines which statuses of existing data load indicates it cannot be updated in Galsazo.
     *
     * @param ctx  for logging
     * @param item existing data load in Galsazo
     * @return true in case import shall be skipped.
     */
    private boolean isImportDisallowed(ProcessingContext ctx, ObjectNode item) {
        // A missing status reads as "" and is never blocked.
        String status = item.path("status").asText("");
        if (DISALLOWED_IMPORT_STATUSES.contains(status)) {
            ctx.warn(item, TransformDataLoad.businessKey(item),
                    "Data load %s cannot be updated, because it is in %s state".formatted(TransformDataLoad.businessKey(item), status),
                    null);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        this.init(ctx);

        final BusinessKey businessKey = TransformDataLoad.businessKey(obj);
        final ObjectNode existing = this.existingItems.get(businessKey);

        if (existing != null) {
            // A blocked load returns false, which the caller cannot tell apart from a load that
            // was not found.
            if (isImportDisallowed(ctx, existing)) {
                return false;
            }

            final String bk = businessKey.toString();
            // putObject replaces any earlier DELETED entry on obj with a new empty object that
            // collects what this call deletes.
            final ObjectNode deleted = ProcessingMarkers.processField(obj).putObject("DELETED");
            final JsonNode existingSchedules = existing.path("schedules");
            // Schedules are deleted before the load, one call each; if one throws, the remaining
            // schedules and the load are not deleted.
            for (final JsonNode scheduleNode : existingSchedules) {
                final String scheduleName = scheduleNode.path("name").asText("");
                // Assumes every stored schedule entry is an object.
                final ObjectNode schedule = (ObjectNode) scheduleNode;
                pfxService.delete("delete/CS", schedule,
                        new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
                                "Unable to delete schedule '" + scheduleName + "' of data load '" + businessKey + "'", e)));
                ProcessingMarkers.setAction(schedule, ProcessingMarkers.Action.DELETE);
                // Each schedule is recorded under the key text followed by " /schedule: " and its
                // name; two schedules with the same name share one entry, and the later one
                // overwrites it.
                deleted.set(bk + " /schedule: " + scheduleName, scheduleNode);
            }
            pfxService.delete("delete/DMDL", existing,
                    new MapAuthorizationFailure(e -> new ProcessingException(this.getClass().getSimpleName(),
                            "Unable to delete data load: " + businessKey, e)));
            ProcessingMarkers.setAction(existing, ProcessingMarkers.Action.DELETE);
            // The load itself is recorded under the plain key text; the cache still holds it
            // afterwards.
            deleted.set(bk, existing);
            return true;
        }
        return false;
    }
}
