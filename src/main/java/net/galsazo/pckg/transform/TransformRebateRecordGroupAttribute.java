/*
 * Binds the shared TransformEntityAttribute processing to rebate record group attributes by
 * supplying their type descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformRebateRecordGroupAttribute extends TransformEntityAttribute {

	public static final String DIRNAME = "RebateRecordGroupAttribute";

	/**
	 * Only the plain flag is set here, with no business key element and no preference support.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.setIsPlain(true)
			.build();

	public TransformRebateRecordGroupAttribute(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}
}
