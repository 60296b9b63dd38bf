/*
 * Creates, updates or deletes event listener definitions on the platform manager, matching
 * incoming objects to server ones by their "name" field. On the first acceptData or deleteData
 * call, the listener list is read once through RestEventOrchestrationMassListenerSupplier, which
 * uses this class's URL constant, and kept in a map for the rest of the instance's life. Unknown
 * names are posted to the collection URL. Known ones are compared on FIELDS_EO_ML and posted to
 * the named URL only when something differs.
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
import net.galsazo.pckg.transform.TransformEventOrchestrationMassListener;

public class RestEventOrchestrationMassListenerConsumer implements BasicConsumer, DeleteConsumer {

    public static final String EVENT_ORCHESTRATION_MASS_LISTENERS_URL = "/api/v1/partitions/%s/event-listeners";
    private final PlatformManagerClient platformManagerClient;
    private final RestEventOrchestrationMassListenerSupplier supplier;
    /**
     * Snapshot of server listeners by name, null before init. It is never refreshed, so a listener
     * created in this run still looks absent to a later call with the same name.
     */
    private Map<String, ObjectNode> existingItems;

    public RestEventOrchestrationMassListenerConsumer(final PlatformManagerClient platformManagerClient) {
        this.platformManagerClient = platformManagerClient;
        this.supplier = new RestEventOrchestrationMassListenerSupplier(platformManagerClient);
    }

    private void init(final ProcessingContext ctx) {
        if (existingItems == null) {
            // toMap rejects duplicate keys with IllegalStateException, so two server listeners
            // with one name stop initialisation.
            existingItems = StreamSupport.stream(supplier.getData(ctx).spliterator(), false)
                    .collect(Collectors.toMap(i -> i.path("name").asText(), Function.identity()));
        }
    }

    @Override
    public void acceptData(final ProcessingContext ctx, final ObjectNode obj) {
        init(ctx);
        final var existing = existingItems.get(obj.path("name").asText());
        if (existing == null) {
            createMassListener(obj);
        } else {
            updateMassListener(ctx, existing, obj);
        }
    }

    private void createMassListener(ObjectNode item) {
        platformManagerClient.post(EVENT_ORCHESTRATION_MASS_LISTENERS_URL, item);
    }

    private void updateMassListener(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // A null comparison result means no relevant field changed; only then is the request
        // skipped and an info message logged instead.
        final var compare = ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existing, item,
                TransformEventOrchestrationMassListener.FIELDS_EO_ML);

        final var massListenerName = existing.path("name").asText();

        if (compare == null) {
            ctx.info(massListenerName, "Skipping event listener " + massListenerName + " update, no changes");
            return;
        }

        // Updates address the listener by name under the collection URL; creation posts to the
        // collection itself.
        final var postUrl = EVENT_ORCHESTRATION_MASS_LISTENERS_URL + "/" + massListenerName;
        platformManagerClient.post(postUrl, item);

    }

    @Override
    public boolean deleteData(final ProcessingContext ctx, final ObjectNode obj) {
        // Initialises the snapshot here too, so deleteData works even when it is the first call on
        // this instance.
        init(ctx);

        final var massListenerName = obj.path("name").asText();
        final var existing = existingItems.get(massListenerName);

        // True only for names found in the snapshot; otherwise nothing is sent and false is
        // returned.
        if (existing != null) {
            var postUrl = EVENT_ORCHESTRATION_MASS_LISTENERS_URL + "/" + massListenerName;
            platformManagerClient.delete(postUrl);
            return true;
        }

        return false;
    }
}
