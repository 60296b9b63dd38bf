/*
 * Inequality operator that inverts EqualFilter's text comparison, returning a missing node when
 * the texts match and TRUE otherwise.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.MissingNode;

public class NotEqualFilter extends EqualFilter {

	@Override
	public JsonNode apply(JsonNode jsonNode) {
		JsonNode retVal = super.apply(jsonNode);
		// asBoolean is true only for the TRUE node returned on equality; the missing node gives
		// false.
		return retVal.asBoolean() ? MissingNode.getInstance() : BooleanNode.TRUE;
	}

	public static ComposedFilter parse(FilterSpec spec) {
		String value = spec.getValue();
		if (value.startsWith("!=")) {
			spec.incrementOffset(2);
			return new NotEqualFilter();
		}
		return null;
	}
}
