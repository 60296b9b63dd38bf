package net.galsazo.pckg.transform.descriptor;

import java.util.Objects;

/**
 * One element of a type's business key: the field name and whether the key needs it.
 */
public class BusinessKeyElementDescriptor {
	private final String name;
	private final boolean required;

	public BusinessKeyElementDescriptor(String name, boolean required) {
		this.name = Objects.requireNonNull(name);
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required;
	}
}
