/*
 * Binds the shared TransformEntityAttribute processing to quote attributes by supplying their type
 * descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformQuoteAttribute extends TransformEntityAttribute {

	public static final String DIRNAME = "QuoteAttribute";

	/**
	 * No business key element is added; the descriptor is only flagged as plain and able to have
	 * preferences.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.setCanHavePreferences(true)
			.setIsPlain(true)
			.build();

	public TransformQuoteAttribute(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}
}
