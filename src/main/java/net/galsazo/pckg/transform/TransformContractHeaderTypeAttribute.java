/*
 * Defines the contract header type attribute transformation. It adds only a shared descriptor to
 * the inherited TransformEntityAttribute behaviour; that descriptor adds no business key elements
 * and sets the preference and plain flags.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformContractHeaderTypeAttribute extends TransformEntityAttribute {

  public static final String DIRNAME = "ContractHeaderTypeAttribute";
  
  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
    .setCanHavePreferences(true)
    .setIsPlain(true)
    .build();

  public TransformContractHeaderTypeAttribute(BasicSupplier supplier, BasicConsumer consumer){
    super(supplier, consumer);
  }
  @Override
  protected TypeDescriptor getTypeDescriptor() {
    return DESCRIPTOR;
  }
}
