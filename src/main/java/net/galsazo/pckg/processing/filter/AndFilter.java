/*
 * Logical and with short-circuit: the second operand is evaluated only when the first yields a
 * value that counts as true; otherwise the first operand's result is returned.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;

public class AndFilter extends ComposedFilter {

	@Override
	public JsonNode apply(JsonNode jsonNode) {
		JsonNode val = first.apply(jsonNode);
		if (isTrue(val)) {
			return second.apply(jsonNode);
		} else {
			return val;
		}
	}

	public static ComposedFilter parse(FilterSpec spec) {
		String value = spec.getValue();
		if (value.startsWith("and")) {
			spec.incrementOffset(3);
			return new AndFilter();
		}
		return null;
	}
}
