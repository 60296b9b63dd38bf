/*
 * Specializes TransformExtension for product extensions by supplying only the type descriptor; all
 * processing is inherited.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformProductExtension extends TransformExtension {

	public static final String DIRNAME = "ProductExtension";
	/**
	 * Items are identified by "uniqueName", and the type is marked as able to have preferences and
	 * to ignore the user group.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.setCanHavePreferences(true)
			.setCanIgnoreUserGroup(true)
			.build();

	public TransformProductExtension(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}

}
