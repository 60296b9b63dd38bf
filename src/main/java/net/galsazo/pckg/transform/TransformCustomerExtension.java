/*
 * Defines the customer extension transformation. It only supplies the inherited TransformExtension
 * behaviour with a shared descriptor keyed on uniqueName that sets the preference and user-group
 * flags.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCustomerExtension extends TransformExtension {

  public static final String DIRNAME = "CustomerExtension";

  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor
    .builder(DIRNAME)
    .addBusinessKeyElement("uniqueName", true)
    .setCanHavePreferences(true)
    .setCanIgnoreUserGroup(true)
    .build();

  public TransformCustomerExtension(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected TypeDescriptor getTypeDescriptor() {
    return DESCRIPTOR;
  }
}
