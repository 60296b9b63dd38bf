/*
 * Reads model type records from the supplier, normalizes each one and passes it to the consumer.
 * transform builds one normalizing function per call and applies it to every item: common system
 * fields are stripped, null values dropped, modelTypeDefJson removed, and only FIELDS_MT kept.
 * Each result goes to the consumer and is then reported to the context under its uniqueName.
 * Supplier and consumer are closed in a finally block, so they are closed whether the loop ends
 * normally or throws. Unlike the preference and price grid transforms, items sharing a uniqueName
 * are not filtered out here.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformModelType implements Transformation {
    public static final String DIRNAME = "ModelType";
    public final static List<String> FIELDS_MT = ImmutableList.of(
            "uniqueName",
            "label",
            "modelTypeDef",
            "modelNatureUN"
    );

    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true).build();

    private final BasicSupplier supplier;
    private final BasicConsumer consumer;

    /**
     * Key built only from the item's uniqueName field.
     */
    public static BusinessKey businessKey(ObjectNode item) {
        return new BusinessKeyBuilder(1).add(item, "uniqueName").build();
    }

    public TransformModelType(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    protected List<String> getRetainedFields() {
        return FIELDS_MT;
    }

    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            final TypeDescriptor typeDescriptor = getTypeDescriptor();
            // Built once before data is read and reused for every item.
            final Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
            final Iterable<ObjectNode> data = supplier.getData(ctx, typeDescriptor);
            // A null iterable is treated as no items; the finally block still closes both ends.
            if (data != null) {
                for (ObjectNode item: data) {
                    // Reassigned so that the consumer and the context both receive the normalized
                    // node, not the raw one.
                    item = fTransformation.apply(item);
                    consumer.acceptData(filter, typeDescriptor, ctx, item);
                    // path is used instead of get, so an item without uniqueName does not throw
                    // here.
                    ctx.itemProcessed(item.path("uniqueName").asText(), item);
                }
            }
        } finally {
            supplier.close();
            consumer.close();
        }
    }

    /**
     * Step order matters: RetainFields runs last, so it sees nodes already stripped of system
     * fields, nulls and modelTypeDefJson. The lambda edits the node in place and returns the same
     * instance.
     */
    private Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
        return RemoveFields.COMMON_SYSTEM
                .andThen(IgnoreNullValues.INSTANCE)
                .andThen(node -> { node.remove("modelTypeDefJson"); return node; })
                .andThen(new RetainFields(ctx, getRetainedFields()));
    }

}
