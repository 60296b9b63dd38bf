/*
 * Reads the list of schedulers from the platform manager with a GET on the URL constant defined in
 * RestEventOrchestrationSchedulerConsumer, which builds its snapshot from this result.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;

public class RestEventOrchestrationSchedulerSupplier implements BasicSupplier {

    private final PlatformManagerClient platformManagerClient;

    public RestEventOrchestrationSchedulerSupplier(final PlatformManagerClient platformManagerClient) {
        this.platformManagerClient = platformManagerClient;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext inputProcessingContext) {
        return platformManagerClient.get(RestEventOrchestrationSchedulerConsumer.EVENT_ORCHESTRATION_SCHEDULERS_URL);
    }
}
