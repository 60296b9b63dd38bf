/*
 * Defines the contract term type attribute transformation. It reuses the inherited
 * TransformEntityAttribute behaviour and only supplies a shared descriptor that adds no business
 * key elements and sets the preference and plain flags.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformContractTermTypeAttribute extends TransformEntityAttribute {

  public static final String DIRNAME = "ContractTermTypeAttribute";

  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
    .setCanHavePreferences(true)
    .setIsPlain(true)
    .build();

  public TransformContractTermTypeAttribute(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected TypeDescriptor getTypeDescriptor() {
    return DESCRIPTOR;
  }
}
