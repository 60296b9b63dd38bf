/*
 * Parses and represents a literal operand of the filter language: a quoted JSON string, null,
 * true, false or a number. Each literal is read as JSON, and applying the filter returns that
 * fixed node whatever the input.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;

public class ConstantFilter implements ItemFilter {

	/**
	 * These are the characters that can open a number literal; parse treats any token starting
	 * with one of them as a number.
	 */
	private static final String NUMBER_START = "+-0123456789";

	public static final ConstantFilter TRUE = new ConstantFilter(BooleanNode.TRUE);
	public static final ConstantFilter FALSE = new ConstantFilter(BooleanNode.FALSE);
	public static final ConstantFilter NULL = new ConstantFilter(NullNode.getInstance());

	private final JsonNode value;

	public ConstantFilter(JsonNode value) {
		this.value = value;
	}

	public static ItemFilter parse(FilterSpec spec) {
		String value = spec.getValue();
		if (value.startsWith("\"")) {
			int next = 0;
			// Finds the first quote not escaped by an odd run of backslashes, so escaped quotes stay inside the
			// literal.
			do {
				next = value.indexOf('"', next + 1);
				if (next < 0) {
					throw new FilterSpecException("Unclosed text literal!", spec);
				}
			} while (isEscaped(value, next));

			// The literal runs from the opening quote to the closing quote inclusive, so it reads
			// as a JSON string. For example, in "a\"b" == x the quote after a single backslash is
			// skipped, the literal ends at index 5, and six characters are consumed.
			value = value.substring(0, next + 1);
			ConstantFilter retVal;
			try {
				retVal = new ConstantFilter(new ObjectMapper().readTree(value));
			} catch (IOException e) {
				throw new FilterSpecException(e.getMessage() + ". Unable to read text value: " + value, spec);
			}
			spec.incrementOffset(next + 1);
			return retVal;
		} else if (value.startsWith("null") && (value.length() == 4 || ItemFilter.terminatesExpression(value.charAt(4)))) {
			spec.incrementOffset(4);
			return NULL;
		} else if (value.startsWith("true") && (value.length() == 4 || ItemFilter.terminatesExpression(value.charAt(4)))) {
			spec.incrementOffset(4);
			return TRUE;
		} else if (value.startsWith("false") && (value.length() == 5 || ItemFilter.terminatesExpression(value.charAt(5)))) {
			spec.incrementOffset(5);
			return FALSE;
		} else if (!value.isEmpty() && NUMBER_START.indexOf(value.charAt(0)) >= 0) {
			int next = 1;
			for (; next < value.length(); next++) {
				if (ItemFilter.terminatesExpression(value.charAt(next))) {
					break;
				}
			}
			value = value.substring(0, next);

			// The offset moves before parsing, so an error for a bad number reports the position
			// just after the token.
			spec.incrementOffset(next);
			ConstantFilter retVal;
			try {
				retVal = new ConstantFilter(new ObjectMapper().readTree(value));
			} catch (IOException e) {
				throw new FilterSpecException(e.getMessage() + ". Unable to read number value: " + value, spec);
			}
			return retVal;
		}
		return null;
	}

	/**
	 * Counts the backslashes directly before index, and an odd count means the quote is escaped.
	 * The loop stops before index 0, which holds the opening quote.
	 */
	private static boolean isEscaped(String value, int index) {
		int count = 0;
		while (index - 1 - count > 0 && value.charAt(index - 1 - count) == '\\') {
			count++;
		}
		return count % 2 == 1;
	}

	@Override
	public JsonNode apply(JsonNode jsonNode) {
		// The input is ignored, which lets MatchFilter call this with null.
		return value;
	}

}
