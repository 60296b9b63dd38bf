/*
 * Runs one pass that moves items of a single type from a supplier to a consumer. Subclasses give
 * the type descriptor and a per-item normalizing function, built once per pass; each item is
 * normalized, handed to the consumer, then recorded in the context under its uniqueName. Supplier
 * and consumer are closed when the pass ends, even if it throws.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public abstract class BasicTransformation implements Transformation {

    private BasicSupplier supplier;
    private BasicConsumer consumer;

    BasicTransformation(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    void itemProcessed(ProcessingContext ctx, ObjectNode item) {
        // path yields a missing node rather than null, so an item lacking uniqueName is still
        // recorded instead of throwing.
        ctx.itemProcessed(item.path("uniqueName").asText(), item);
    }

    abstract TypeDescriptor getTypeDescriptor();

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            var typeDescriptor = getTypeDescriptor();
            var fTransformation = normalizeItemFunction(ctx);
            var data = supplier.getData(ctx, typeDescriptor);
            // A null result means there is nothing to process.
            if (data != null) {
                for (ObjectNode item : data) {
                    item = fTransformation.apply(item);
                    consumer.acceptData(filter, typeDescriptor, ctx, item);
                    // Recorded only after acceptData returns, so an item the consumer throws on is
                    // never marked processed.
                    itemProcessed(ctx, item);
                }
            }
        } finally {
            close();
        }
    }

    protected abstract Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx);

    protected void close() {
        supplier.close();
        consumer.close();
    }

}
