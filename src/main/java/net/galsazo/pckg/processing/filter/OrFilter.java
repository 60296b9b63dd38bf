/*
 * Logical or with short-circuit: returns the first operand's result when it counts as true, and
 * otherwise evaluates and returns the second operand's result.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;

public class OrFilter extends ComposedFilter {

	@Override
	public JsonNode apply(JsonNode jsonNode) {
		JsonNode val = first.apply(jsonNode);
		if (isTrue(val)) {
			return val;
		} else {
			return second.apply(jsonNode);
		}
	}

	public static ComposedFilter parse(FilterSpec spec) {
		String value = spec.getValue();
		if (value.startsWith("or")) {
			spec.incrementOffset(2);
			return new OrFilter();
		}
		return null;
	}
}
