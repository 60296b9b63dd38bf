/*
 * Normalizes every attribute of each record with the shared entity-attribute chain, which falls
 * back to the context's id map. It passes the record to the consumer and then reports each
 * attribute under a two-part business key: the record's element value plus the attribute's field
 * name. Subclasses name the element field and the type descriptor.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Transform for attributes in tables with single system field typically populated with value of special attribute (like currency, language,...),
 * which is referenced from all attributes of the record including the specially marked one.
 */
public abstract class TransformInstanceRelatedAttribute implements Transformation {
    protected final BasicSupplier supplier;
    protected final BasicConsumer consumer;

    protected TransformInstanceRelatedAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            Iterable<ObjectNode> data = supplier.getData(ctx, getTypeDescriptor());
            // The transform is built before the null check; it falls back to the context id map
            // because no explicit mapping is given.
            Function<ObjectNode, ObjectNode> attributeTransform = TransformEntityAttribute.entityAttributeMetaTransform(ctx, null);
            if (data == null) {
                return;
            }

            for (ObjectNode elem : data) {
                // A record without attributes yields a missing node whose fields iterator is
                // empty, so nothing is transformed or reported for it. Each attribute value must
                // be an object for the cast.
                elem.path("attributes")
                        .fields()
                        .forEachRemaining(a -> {
                            a.setValue(attributeTransform.apply((ObjectNode) a.getValue()));
                        });

                // The consumer receives the record before its attributes are reported.
                consumer.acceptData(filter, getTypeDescriptor(), ctx, elem);

                elem.path("attributes")
                        .fields()
                        .forEachRemaining(attr -> {
                            // Example: with element name "currency", a record whose currency is
                            // "EUR" and an attribute "price" gives the key (currency=EUR,
                            // fieldName=price).
                            BusinessKey bk = new BusinessKeyBuilder(2)
                                    .add(getElementName(), elem.path(getElementName()).asText())
                                    .add("fieldName", attr.getKey())
                                    .build();
                            ctx.itemProcessed(bk, (ObjectNode) attr.getValue());
                        });
            }

        } finally {
            supplier.close();
            consumer.close();
        }
    }

    protected abstract String getElementName();

    protected abstract TypeDescriptor getTypeDescriptor();
}
