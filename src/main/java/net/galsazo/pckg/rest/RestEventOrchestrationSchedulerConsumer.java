/*
 * Creates, updates or deletes schedulers on the platform manager, keyed by their "name" field. The
 * server's schedulers are read through RestEventOrchestrationSchedulerSupplier on the first
 * acceptData or deleteData call and kept as a name-to-node map for the whole instance. New names
 * are posted to the schedulers URL. Existing ones are compared on FIELDS_EOS and re-posted under
 * their name only if a compared field differs. Deletes go out only for names in that map.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.transform.TransformEventOrchestrationScheduler;

public class RestEventOrchestrationSchedulerConsumer implements BasicConsumer, DeleteConsumer {

    public static final String EVENT_ORCHESTRATION_SCHEDULERS_URL = "/api/partitions/%s/schedulers";
    private final PlatformManagerClient platformManagerClient;
    private final RestEventOrchestrationSchedulerSupplier supplier;
    /**
     * Lazily filled lookup of server schedulers; it is not updated after this class creates or
     * deletes one, so a second object with the same name in one run is still treated as new.
     */
    private Map<String, ObjectNode> existingItems;

    public RestEventOrchestrationSchedulerConsumer(final PlatformManagerClient platformManagerClient) {
        this.platformManagerClient = platformManagerClient;
        this.supplier = new RestEventOrchestrationSchedulerSupplier(this.platformManagerClient);
    }

    private void init(final ProcessingContext ctx) {
        if (existingItems == null) {
            // A duplicate scheduler name on the server makes toMap throw IllegalStateException,
            // failing the first call.
            existingItems = StreamSupport.stream(supplier.getData(ctx).spliterator(), false)
                    .collect(Collectors.toMap(i -> i.path("name").asText(), Function.identity()));
        }
    }

    @Override
    public void acceptData(final ProcessingContext ctx, final ObjectNode obj) {


        init(ctx);
        final var existing = existingItems.get(obj.path("name").asText());
        if (existing == null) {
            createScheduler(obj);
        } else {
            updateScheduler(ctx, existing, obj);
        }
    }

    private void createScheduler(ObjectNode item) {
        platformManagerClient.post(EVENT_ORCHESTRATION_SCHEDULERS_URL, item);
    }

    private void updateScheduler(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // updateExistingOnDiff returning null is read as no change in the FIELDS_EOS fields, which
        // leads to the skip branch below.
        final var compare = ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existing, item,
                TransformEventOrchestrationScheduler.FIELDS_EOS);

        final var schedulerName = existing.path("name").asText();

        if (compare == null) {
            ctx.info(schedulerName, "Skipping EOS " + schedulerName + " scheduler update, no changes");
            return;
        }

        // The scheduler name, appended to the collection URL, selects the existing resource;
        // creation instead posts to the bare collection URL.
        final var postUrl = EVENT_ORCHESTRATION_SCHEDULERS_URL + "/" + schedulerName;
        platformManagerClient.post(postUrl, item);
    }

    @Override
    public boolean deleteData(final ProcessingContext ctx, final ObjectNode obj) {
        // Either entry point may run first, so both initialise the snapshot.
        init(ctx);

        final var schedulerName = obj.path("name").asText();
        final var existing = existingItems.get(schedulerName);

        // Returns true when a known scheduler was deleted, false when the name is unknown and no
        // request is made.
        if (existing != null) {
            var postUrl = EVENT_ORCHESTRATION_SCHEDULERS_URL + "/" + schedulerName;
            platformManagerClient.delete(postUrl);
            return true;
        }

        return false;
    }
}
