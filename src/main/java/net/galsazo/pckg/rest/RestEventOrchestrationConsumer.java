/*
 * Synchronises event orchestration definitions with the platform manager over REST. Each incoming
 * object is matched by its "name" field against a snapshot of the definitions already on the
 * server, then created, updated or deleted. The snapshot is loaded once, by the first acceptData
 * or deleteData call, through RestEventOrchestrationSupplier, which reads the same URL constant.
 * It is kept for the life of the instance, so creates and deletes made here do not change it. An
 * update is sent only when the compared fields differ.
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
import net.galsazo.pckg.transform.TransformEventOrchestration;

public class RestEventOrchestrationConsumer implements BasicConsumer, DeleteConsumer {

    public static final String EVENT_ORCHESTRATION_URL = "/api/partitions/%s/simple-workflows";
    private final PlatformManagerClient platformManagerClient;
    private final RestEventOrchestrationSupplier supplier;
    /**
     * Server definitions keyed by name; null until init runs.
     */
    private Map<String, ObjectNode> existingItems;

    public RestEventOrchestrationConsumer(final PlatformManagerClient platformManagerClient) {
        this.platformManagerClient = platformManagerClient;
        this.supplier = new RestEventOrchestrationSupplier(platformManagerClient);
    }

    private void init(final ProcessingContext ctx) {
        if (existingItems == null) {
            // Collectors.toMap throws IllegalStateException when two fetched items share a name,
            // so duplicate server names stop initialisation.
            existingItems = StreamSupport.stream(supplier.getData(ctx).spliterator(), false)
                    .collect(Collectors.toMap(i -> i.path("name").asText(), Function.identity()));
        }
    }

    @Override
    public void acceptData(final ProcessingContext ctx, final ObjectNode obj) {
        init(ctx);
        final var existing = existingItems.get(obj.path("name").asText());
        if (existing == null) {
            createConfiguration(obj);
        } else {
            updateConfiguration(ctx, existing, obj);
        }
    }

    private void createConfiguration(ObjectNode item) {
        platformManagerClient.post(EVENT_ORCHESTRATION_URL, item);
    }

    private void updateConfiguration(ProcessingContext ctx, ObjectNode existing, ObjectNode item) {
        // Compares only the FIELDS_EO fields; a null result is taken as no difference, so no
        // request is sent.
        final var compare = ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existing, item,
                TransformEventOrchestration.FIELDS_EO);

        final var wfName = existing.path("name").asText();

        if (compare == null) {
            ctx.info(wfName, "Skipping EO " + wfName + " configuration update, no changes");
            return;
        }

        // The name comes from the server copy, which matches the incoming name because that name
        // was the map key it was found under.
        final var postUrl = EVENT_ORCHESTRATION_URL + "/" + wfName;
        platformManagerClient.post(postUrl, item);

    }

    @Override
    public boolean deleteData(final ProcessingContext ctx, final ObjectNode obj) {
        init(ctx);

        final var wfName = obj.path("name").asText();
        final var existing = existingItems.get(wfName);

        // Returns true only when the name was in the snapshot and a DELETE was issued; for unknown
        // names nothing is sent and false is returned.
        if (existing != null) {
            var postUrl = EVENT_ORCHESTRATION_URL + "/" + wfName;
            platformManagerClient.delete(postUrl);
            return true;
        }

        return false;
    }
}
