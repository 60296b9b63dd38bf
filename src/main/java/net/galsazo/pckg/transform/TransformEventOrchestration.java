/*
 * Describes event orchestration items keyed by name and reports each processed item to the context
 * under its name.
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

public class TransformEventOrchestration extends TransformTypeBase {

    public static final String DIRNAME = "EventOrchestration";

    public TransformEventOrchestration(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    /**
     * A mutable ArrayList, unlike the immutable lists used by several sibling types.
     */
    public static final List<String> FIELDS_EO = new ArrayList<>(Arrays.asList("name", "description", "timeout", "enabled", "steps"));

    /**
     * The business key consists of the name field only.
     */
    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder("EventOrchestration")
            .addBusinessKeyElement("name", true)
            .build();

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_EO;
    }

    /**
     * An item without a name is reported under the empty string, because asText on a missing node
     * returns "".
     */
    @Override
    protected void itemProcessed(ProcessingContext ctx, ObjectNode item) {
        ctx.itemProcessed(item.path("name").asText(), item);
    }
}
