/*
 * Defines the transformation for custom form type attributes on top of
 * TransformInstanceRelatedAttribute. Its descriptor is the custom-form-type variant of the
 * per-type attribute descriptor, built from the directory name and the element name
 * customFormType. getElementName returns that same constant, whose value equals
 * TransformCustomForm.CUSTOM_FORM_TYPE.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.PerTypeAttributeTypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCustomFormTypeAttribute extends TransformInstanceRelatedAttribute {

  public static final String DIRNAME = "CustomFormTypeAttribute";

  public static final String ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME = "customFormType";

  public static final String CUSTOM_FORM_TYPE_ID_FIELD_NAME = "customFormTypeId";

  public static final TypeDescriptor DESCRIPTOR = new PerTypeAttributeTypeDescriptor.CustomFormTypeAttributeTypeDescriptor(DIRNAME, ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME);

  public TransformCustomFormTypeAttribute(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  protected String getElementName() {
    return ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME;
  }

  @Override
  protected TypeDescriptor getTypeDescriptor() {
    return DESCRIPTOR;
  }

}
