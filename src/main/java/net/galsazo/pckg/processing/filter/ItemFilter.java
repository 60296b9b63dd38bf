/*
 * Filter expression evaluated against a JSON node that returns a JSON node. Its truth test treats
 * missing and null as false and anything else as true.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;

import java.util.function.Function;

public interface ItemFilter extends Function<JsonNode, JsonNode> {

	public static ItemFilter TRUE = new ConstantFilter(BooleanNode.TRUE) {
		public boolean test(JsonNode node) {
			return true;
		}
	};
	/**
	 * These characters end a literal token; they include the first characters of the operators.
	 */
	public static String expressionTerminators = " )=><!~";

	public default boolean test(JsonNode node) {
		return isTrue(apply(node));
	}

	public default boolean isTrue(JsonNode val) {
		// Any other node counts as true, including a false boolean or an empty string.
		return !val.isMissingNode() && !val.isNull();
	}

	public static boolean terminatesExpression(char c) {
		return expressionTerminators.indexOf(c) >= 0;
	}

}
