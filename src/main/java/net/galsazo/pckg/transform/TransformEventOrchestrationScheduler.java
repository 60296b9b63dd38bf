/*
 * Describes event orchestration scheduler items keyed by name and reports each processed item to
 * the context under its name.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformEventOrchestrationScheduler extends TransformTypeBase {

    public static final String DIRNAME = "EventOrchestrationScheduler";

    public TransformEventOrchestrationScheduler(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    /**
     * A mutable ArrayList holding the scheduler fields, including payload and schedulerDefinition.
     */
    public static final List<String> FIELDS_EOS = new ArrayList<>(Arrays.asList("name", "enabled", "description", "destinationTargetType", "destinationTargetLabel", "payload", "schedulerDefinition"));

    /**
     * The business key consists of the name field only.
     */
    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder("EventOrchestrationScheduler")
            .addBusinessKeyElement("name", true)
            .build();

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_EOS;
    }

    /**
     * The name is read with asText, so an item without a name is reported under the empty string.
     */
    @Override
    protected void itemProcessed(ProcessingContext ctx, ObjectNode item) {
        ctx.itemProcessed(item.path("name").asText(), item);
    }
}
