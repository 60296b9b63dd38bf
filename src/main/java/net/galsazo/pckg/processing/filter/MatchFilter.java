/*
 * Regex match operator: the left operand's text must fully match a pattern compiled from a
 * constant right operand. The pattern is built once, when the parser sets the second operand, so
 * apply relies on that call having already happened.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.regex.Pattern;

public class MatchFilter extends ComposedFilter {

	private final FilterSpec spec;

	private Pattern pattern;

	public MatchFilter(FilterSpec spec) {
		this.spec = spec;
	}

	@Override
	public JsonNode apply(JsonNode jsonNode) {
		JsonNode val1 = first.apply(jsonNode);
		String text = val1.asText("");
		// matches requires the whole text to match, not just a substring.
		if (pattern.matcher(text).matches()) {
			return BooleanNode.TRUE;
		} else {
			return MissingNode.getInstance();
		}
	}

	@Override
	public void setSecond(ItemFilter second) {
		super.setSecond(second);
		// The operand is stored first and then checked. A non-constant operand or an invalid
		// pattern raises an error tied to the position just after ~=.
		if (!(second instanceof ConstantFilter)) {
			throw new FilterSpecException("Only constant values can be matched!", spec);
		}
		try {
			String val = second.apply(null).asText("");
			pattern = Pattern.compile(val);
		} catch (Exception e) {
			throw new FilterSpecException("Invalid regular expression to match! Cause: " + e.getMessage(), spec);
		}
	}

	public static ComposedFilter parse(FilterSpec spec) {
		String value = spec.getValue();
		if (value.startsWith("~=")) {
			spec.incrementOffset(2);
			return new MatchFilter(spec.copy());
		}
		return null;
	}
}
