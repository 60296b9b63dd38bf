/*
 * Supplies TransformElementAttribute with a per-type descriptor for compensation record
 * attributes, built from the directory name and compensationRecordSetId as the artificial business
 * key element. getBusinessKeyName returns that same constant, so the descriptor and the base class
 * work with one key name, and changing the constant changes both.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.PerTypeAttributeTypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCompensationRecordAttribute extends TransformElementAttribute {

    public static final String DIRNAME = "CompensationRecordAttribute";
    public static final String ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME = "compensationRecordSetId";
    public static final TypeDescriptor DESCRIPTOR = new PerTypeAttributeTypeDescriptor.CompensationRecordAttributeTypeDescriptor(DIRNAME, ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME);

    public TransformCompensationRecordAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    public TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public String getBusinessKeyName() {
        return ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME;
    }

}
