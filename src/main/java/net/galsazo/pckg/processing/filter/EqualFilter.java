/*
 * Equality operator that compares both operands by their text form. It gives TRUE when they are
 * equal and a missing node otherwise, which isTrue treats as false.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.MissingNode;

public class EqualFilter extends ComposedFilter {

	@Override
	public JsonNode apply(JsonNode jsonNode) {
		JsonNode val1 = first.apply(jsonNode);
		JsonNode val2 = second.apply(jsonNode);

		// Because text forms are compared, the number 5 and the string "5" are equal.
		if (val1.asText("").equals(val2.asText(""))) {
			return BooleanNode.TRUE;
		} else {
			return MissingNode.getInstance();
		}
	}

	public static ComposedFilter parse(FilterSpec spec) {
		String value = spec.getValue();
		if (value.startsWith("==")) {
			spec.incrementOffset(2);
			return new EqualFilter();
		}
		return null;
	}
}
