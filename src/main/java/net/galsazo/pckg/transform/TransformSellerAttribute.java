/*
 * Declares SellerAttribute as a plain type with no business-key elements. The attribute
 * transformation is delegated to the meta transform of TransformEntityAttribute.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformSellerAttribute extends TransformEntityAttribute
{
	public static final String DIRNAME = "SellerAttribute";

	public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.setIsPlain(true)
			.build();

    public TransformSellerAttribute(BasicSupplier supplier, BasicConsumer consumer)
    {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor()
    {
        return DESCRIPTOR;
    }

	/**
	 * Passes null as the second argument, together with the parent class's
	 * FIELDS_AttributeMetaWithAgent list. How these arguments are used is decided inside
	 * entityAttributeMetaTransform.
	 */
	@Override Function<ObjectNode, ObjectNode> attributeTransform(ProcessingContext ctx)
	{
		return entityAttributeMetaTransform(ctx, null, FIELDS_AttributeMetaWithAgent);
	}
}
