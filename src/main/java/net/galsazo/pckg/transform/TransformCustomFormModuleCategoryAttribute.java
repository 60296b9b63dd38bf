/*
 * Defines the transformation for custom form module category attributes on top of
 * TransformInstanceRelatedAttribute. Its descriptor is the per-type attribute descriptor built
 * from the directory name and the element name moduleCategory. getElementName returns that same
 * constant, so the descriptor and the element name agree as long as both keep using
 * ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.PerTypeAttributeTypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCustomFormModuleCategoryAttribute extends TransformInstanceRelatedAttribute {

  public static final String DIRNAME = "CustomFormModuleCategoryAttribute";

  public static final String ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME = "moduleCategory";

  public static final String MODULE_CATEGORY_TYPE_ID_FIELD_NAME = "moduleCategoryId";

  public static final TypeDescriptor DESCRIPTOR = new PerTypeAttributeTypeDescriptor.CustomFormModuleCategoryAttributeTypeDescriptor(
    DIRNAME, ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME);

  public TransformCustomFormModuleCategoryAttribute(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected String getElementName() {
    return ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME;
  }

  @Override
  protected TypeDescriptor getTypeDescriptor(){
    return DESCRIPTOR;
  }

}
