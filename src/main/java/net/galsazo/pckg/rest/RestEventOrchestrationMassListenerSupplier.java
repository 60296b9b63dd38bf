/*
 * Supplies the event listeners currently on the platform manager by issuing a GET on the URL
 * constant owned by RestEventOrchestrationMassListenerConsumer, which uses this list as its lookup
 * snapshot.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;

public class RestEventOrchestrationMassListenerSupplier implements BasicSupplier {

    private final PlatformManagerClient platformManagerClient;

    public RestEventOrchestrationMassListenerSupplier(final PlatformManagerClient platformManagerClient) {
        this.platformManagerClient = platformManagerClient;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext inputProcessingContext) {
        return platformManagerClient.get(RestEventOrchestrationMassListenerConsumer.EVENT_ORCHESTRATION_MASS_LISTENERS_URL);
    }
}
