/*
 * Binds the shared TransformEntityAttribute processing to rebate agreement attributes by supplying
 * their type descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformRebateAgreementAttribute extends TransformEntityAttribute {

	public static final String DIRNAME = "RebateAgreementAttribute";

	/**
	 * Only the plain flag is set here, with no business key element and no preference support.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.setIsPlain(true)
			.build();

	public TransformRebateAgreementAttribute(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}
}
