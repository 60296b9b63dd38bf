/*
 * Exports product attribute items through the inherited TransformEntityAttribute flow, with its
 * own descriptor and an attribute step that passes FIELDS_AttributeMetaWithAgent.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Transformation of ProductAttribute items.
 */
public class TransformProductAttribute extends TransformEntityAttribute {
    public static final String DIRNAME = "ProductAttribute";
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME) //
            .setCanHavePreferences(true) //
            .setIsPlain(true)
            .build();

    public TransformProductAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * Replaces the inherited attribute step; it calls entityAttributeMetaTransform with null as
     * the ID mapping and FIELDS_AttributeMetaWithAgent as the field list.
     */
    @Override
    Function<ObjectNode, ObjectNode> attributeTransform(ProcessingContext ctx) {
        return entityAttributeMetaTransform(ctx, null, FIELDS_AttributeMetaWithAgent);
    }
}
