/*
 * Binds the shared TransformElementAttribute processing to rebate record attributes. It uses a
 * dedicated descriptor built around the rebateRecordSetId element and reports that same name as
 * the business key name.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.PerTypeAttributeTypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformRebateRecordAttribute extends TransformElementAttribute {

	public static final String DIRNAME = "RebateRecordAttribute";
	public static final String ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME = "rebateRecordSetId";
	/**
	 * The descriptor and getBusinessKeyName share ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME, so the two
	 * stay consistent.
	 */
	public static final TypeDescriptor DESCRIPTOR = new PerTypeAttributeTypeDescriptor.RebateRecordAttributeTypeDescriptor(
			DIRNAME,
			ARTIFICIAL_BUSINESS_KEY_ELEMENT_NAME);

	public TransformRebateRecordAttribute(BasicSupplier supplier, BasicConsumer consumer) {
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
