/*
 * For each element from the supplier, every entry under "attributes" is replaced by its result
 * from TransformEntityAttribute.entityAttributeMetaTransform. The whole element is then passed to
 * the consumer, and each attribute is recorded in the context on its own. Subclasses supply the
 * type descriptor and the name of the element field that forms the first part of each attribute's
 * two-part business key. The supplier and consumer are closed in a finally block.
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

public abstract class TransformElementAttribute implements Transformation {

    protected final BasicSupplier supplier;
    protected final BasicConsumer consumer;

    protected TransformElementAttribute(final BasicSupplier supplier, final BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    @Override
    public void transform(final ProcessingContext ctx, final FilterDto filter) {
        try {
            final Iterable<ObjectNode> data = this.supplier.getData(ctx, getTypeDescriptor());
            // The attribute transform is built once per run with a null partition and reused for
            // every attribute.
            final Function<ObjectNode, ObjectNode> attributeTransform = TransformEntityAttribute.entityAttributeMetaTransform(ctx, null);
            if (data != null) {
                for (final ObjectNode elem : data) {
                    // A missing "attributes" node has no fields, so such an element is still
                    // accepted but records nothing. Each attribute value must be a JSON object
                    // because of the cast, and setValue writes the transformed node back into the
                    // element.
                    elem.path("attributes")
                            .fields()
                            .forEachRemaining(attr -> attr.setValue(attributeTransform.apply((ObjectNode) attr.getValue())));

                    this.consumer.acceptData(filter, getTypeDescriptor(), ctx, elem);

                    // Recording happens after the consumer call, so it sees the already
                    // transformed attribute nodes.
                    elem.path("attributes")
                            .fields()
                            .forEachRemaining(attr -> {
                                // For example, with a key name of "name", an element whose name is
                                // "P1" and an attribute "color", the key is (name=P1,
                                // fieldName=color). A missing key field gives "".
                                final BusinessKey bk = new BusinessKeyBuilder(2)
                                        .add(getBusinessKeyName(), elem.path(getBusinessKeyName()).asText())
                                        .add("fieldName", attr.getKey())
                                        .build();
                                ctx.itemProcessed(bk, (ObjectNode) attr.getValue());
                            });
                }
            }
        } finally {
            this.supplier.close();
            this.consumer.close();
        }
    }

    public abstract TypeDescriptor getTypeDescriptor();

    public abstract String getBusinessKeyName();

}
