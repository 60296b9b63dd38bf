/*
 * Defines the customer attribute transformation on top of TransformEntityAttribute. It uses a
 * shared descriptor that adds no business key elements and sets the preference and plain flags.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCustomerAttribute extends TransformEntityAttribute {

  public static final String DIRNAME = "CustomerAttribute";

  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
    .setCanHavePreferences(true)
    .setIsPlain(true)
    .build();

  public TransformCustomerAttribute(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected TypeDescriptor getTypeDescriptor() {
    return DESCRIPTOR;
  }


  /**
   * Replaces the inherited attribute transform with the one entityAttributeMetaTransform builds
   * from the context, a null second argument and the inherited FIELDS_AttributeMetaWithAgent list.
   */
  @Override
  Function<ObjectNode, ObjectNode> attributeTransform(ProcessingContext ctx) {
    // CUSTOMERATTRIBUTE has additional FIELDS_AttributeMetaWithAgent to take care of
    return entityAttributeMetaTransform(ctx, null, FIELDS_AttributeMetaWithAgent);
  }

}
