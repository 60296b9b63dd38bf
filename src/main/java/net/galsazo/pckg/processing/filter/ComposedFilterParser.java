package net.galsazo.pckg.processing.filter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Composed item filter is a two operand expression using comparison or logical operator.
 * The expression can be nested to apply more complex logical filter to read item.
 */
public abstract class ComposedFilterParser {

	/**
	 * Tried in order and the first non-null wins, so literals such as true are read before paths.
	 */
	private static final List<Function<FilterSpec, ItemFilter>> operandParsers = Arrays.asList(
			ConstantFilter::parse,
			PathFilter::parse,
			ComposedFilterParser::parse
	);

	private static final List<Function<FilterSpec, ComposedFilter>> operatorParsers = Arrays.asList(
			AndFilter::parse,
			OrFilter::parse,
			EqualFilter::parse,
			NotEqualFilter::parse,
			MatchFilter::parse
	);

	/**
	 * If opening parenthesis is found at begin of current filter spec value, continues with parsing. Otherwise returns
	 * null.
	 */
	public static ItemFilter parse(FilterSpec spec) {
		String value = spec.getValue();
		if (value.startsWith("(")) {
			spec.incrementOffset(1);
			ItemFilter retVal = parseValue(spec);
			spec.skipWhiteSpace();
			if (spec.getValue().startsWith(")")) {
				spec.incrementOffset(1);
			} else {
				throw new FilterSpecException("Missing closing parenthesis!", spec);
			}
			return retVal;
		}
		return null;
	}

	public static ItemFilter fromString(String filter) {
		// A null filter string yields null, not a pass-all filter.
		return Optional.ofNullable(filter)
				.map(x -> parseWholeSpec(new FilterSpec(x)))
				.orElse(null);
	}

	/**
	 * Each level holds at most one operator: "a == 1 and b == 2" fails here on the trailing input,
	 * while "(a == 1) and (b == 2)" parses.
	 */
	public static ItemFilter parseWholeSpec(FilterSpec spec) {
		ItemFilter retVal = parseValue(spec);
		if (!spec.finished()) {
			throw new FilterSpecException("Unrecognized composed filter specification, two operands are expected!", spec);
		}
		return retVal;
	}

	private static ItemFilter parseValue(FilterSpec spec) {
		spec.skipWhiteSpace();
		// An operand may itself be a parenthesised group, which recurses through parse.
		ItemFilter retVal = parse(spec, operandParsers);
		if (retVal == null) {
			throw new FilterSpecException("Unrecognized first operand!", spec);
		}
		// A lone operand is a complete filter; finished() also skips trailing spaces.
		if (spec.finished()) {
			return retVal;
		}
		String value = spec.getValue();
		if (value.startsWith(")")) {
			// We are closing parenthesis of an enclosed expression, no operator is expected.
			return retVal;
		}

		ComposedFilter operator = parse(spec, operatorParsers);
		if (operator == null) {
			throw new FilterSpecException("Unknown operator!", spec);
		}

		// Operator parsers consume no whitespace after themselves, so it is skipped here before
		// the second operand.
		spec.skipWhiteSpace();
		ItemFilter second = parse(spec, operandParsers);
		if (second == null) {
			throw new FilterSpecException("Unrecognized second operand!", spec);
		}

		operator.setFirst(retVal);
		operator.setSecond(second);
		return operator;
	}

	/**
	 * Every parser must leave the offset untouched when returning null, since the next one reads
	 * from the same position.
	 */
	private static <T> T parse(FilterSpec spec, List<Function<FilterSpec, T>> parsers) {
		T retVal = null;
		for (Function<FilterSpec, T> operandParser : parsers) {
			retVal = operandParser.apply(spec);
			if (retVal != null) {
				break;
			}
		}
		return retVal;
	}
}
