/*
 * Copies configuration wizard records from the supplier to the consumer without changing them.
 * transform sends each item to the consumer, then records it in ctx under the text of its
 * uniqueName field rather than a BusinessKey. Supplier and consumer are closed in a finally block,
 * so both are closed even when an item throws. businessKey builds a key through the same
 * descriptor.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformConfigurationWizard implements Transformation {

    public static final String DIRNAME = "ConfigurationWizard";

    public static final List<String> FIELDS_CW = Arrays.asList(
            "executionFormula",
            "label",
            "typeId",
            "uniqueName",
            "userGroup",
            "wizardFormula");
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanHavePreferences(true)
            .build();
    private final BasicSupplier supplier;
    private final BasicConsumer consumer;

    public TransformConfigurationWizard(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
            // A null result from the supplier sends nothing, and the finally block still closes
            // both ends.
            if (data != null) {
                for (ObjectNode item : data) {
                    consumer.acceptData(filter, TransformConfigurationWizard.DESCRIPTOR, ctx, item);
                    // The item goes to the consumer first; ctx records it only after acceptData
                    // returns without throwing.
                    ctx.itemProcessed(item.path("uniqueName").asText(), item);
                }
            }
        } finally {
            supplier.close();
            consumer.close();
        }
    }

    public static BusinessKey businessKey(ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }
}
