/*
 * Parse error that keeps the spec so its text can show the input and the failing offset.
 */
package net.galsazo.pckg.processing.filter;

public class FilterSpecException extends RuntimeException {

	private final FilterSpec spec;

	public FilterSpecException(String message, FilterSpec spec) {
		super(message);
		this.spec = spec;
	}

	@Override
	public String toString() {
		// An offset of 3 pads the caret to width 4, which places it under the fourth character.
		return "FilterSpecException: "
				+ getLocalizedMessage() + " [offset: " + spec.getOffset() + "]\n"
				+ spec.getInput() + (spec.getOffset() > 0 ? "\n" + String.format("%1$" + (spec.getOffset() + 1) + "s", "^") : "");
	}
}
