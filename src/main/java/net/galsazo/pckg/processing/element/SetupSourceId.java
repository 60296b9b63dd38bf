package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingMarkers;

public abstract class SetupSourceId implements Function<ObjectNode, ObjectNode> {

	public static SetupSourceId fromTypedId(String supplierId) {
		return new FromTypedId(supplierId);
	}

	public static Function<ObjectNode, ObjectNode> fromTypedId(String supplierId, Function<ObjectNode, ObjectNode> andThen) {
		// This is plain Function.andThen, so there is no null short-circuit between the two steps.
		return new FromTypedId(supplierId).andThen(andThen);
	}

	private static class FromTypedId extends SetupSourceId {

		FromTypedId(String supplierId) {
			this.supplierId = supplierId;
		}

		String supplierId;

		@Override
		public ObjectNode apply(ObjectNode jsonNode) {
			String typedId = jsonNode.path("typedId").asText("");
			// Splits at the first dot: "42.ABC" gives id 42 and type "ABC"; any later dots stay in
			// the type. A missing typedId, or one without a dot, sets no source id.
			int dotIndex = typedId.indexOf('.');
			if (dotIndex < 0) {
				return jsonNode;
			}
			ProcessingMarkers.setSourceId(jsonNode, Long.valueOf(typedId.substring(0, dotIndex)), typedId.substring(dotIndex + 1), supplierId);
			return jsonNode;
		}
	}

	public static Long getIdFromTypedId(ObjectNode node) {
		String typedId = node.path("typedId").asText("INVALID.");
		// The id is the text before the first dot, parsed as a long.
		return Long.valueOf(typedId.substring(0, typedId.indexOf('.')));
	}
}
