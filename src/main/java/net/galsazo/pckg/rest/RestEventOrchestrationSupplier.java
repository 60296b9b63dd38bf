/*
 * Fetches the event orchestration definitions from the platform manager with a GET on
 * RestEventOrchestrationConsumer's URL constant, and that consumer uses them to decide between
 * create and update.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;

public class RestEventOrchestrationSupplier implements BasicSupplier {

    private final PlatformManagerClient platformManagerClient;

    public RestEventOrchestrationSupplier(final PlatformManagerClient platformManagerClient) {
        this.platformManagerClient = platformManagerClient;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext inputProcessingContext) {
        return platformManagerClient.get(RestEventOrchestrationConsumer.EVENT_ORCHESTRATION_URL);
    }
}
