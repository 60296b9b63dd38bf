/*
 * Normalizes message templates and routes them by key. Each item has its system fields stripped
 * and is cut down to key and value. Items with a recognized configuration key go to the consumer;
 * others are warned about and marked to be skipped. Every item is reported to the context
 * afterwards, and the supplier and consumer are closed when the pass ends.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.MessageTemplateKeys;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformMessageTemplate implements Transformation {

    public static final String DIRNAME = "MessageTemplate";
    public static final String TYPE_CODE = "CONFIG_MSGTMPL";
    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder("MessageTemplate")
            .addBusinessKeyElement("key", true)
            .build();
    public static final List<String> FIELDS = ImmutableList.of("key", "value");

    public static net.galsazo.pckg.BusinessKey businessKey(ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    private final BasicSupplier supplier;
    private final BasicConsumer consumer;

    public TransformMessageTemplate(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            // Built once per run and applied to each item.
            Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);

            Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
            if (data == null) {
                return;
            }

            for (ObjectNode item : data) {
                item = fTransformation.apply(item);
                // A missing key becomes "", which is then checked like any other key.
                String key = item.path("key").asText("");
                if (!MessageTemplateKeys.isConfigurationKey(key)) {
                    // The warning is given a copy without its value, because without() removes the
                    // field in place and would otherwise strip it from the item itself.
                    ctx.warn(item.deepCopy().without("value"), "Ignoring unrecognized message template '%s'!".formatted(key), null);
                    // Skipped items are marked and never reach the consumer.
                    ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
                } else {
                    consumer.acceptData(filter, DESCRIPTOR, ctx, item);
                }
                // Reached for both branches, so skipped items are reported too.
                ctx.itemProcessed(item.path("key").asText(), item);
            }
        } finally {
            supplier.close();
            consumer.close();
        }
    }

    /**
     * System fields are removed before the key/value whitelist is applied.
     */
    private Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
        return RemoveFields.SYSTEM.andThen(new RetainFields(ctx, FIELDS));
    }
}
