/*
 * Replaces named text fields whose value looks like a JSON object with the parsed tree, in place,
 * using the context's object mapper.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class UnfoldField extends TransformElement {

	private final String[] propertyNames;
	private final ProcessingContext ctx;

	public UnfoldField(ProcessingContext ctx, String... propertyName) {
		this.ctx = ctx;
		propertyNames = propertyName;
	}

	@Override
	public ObjectNode apply(ObjectNode jsonNode) {
		for (String propertyName : propertyNames) {
			JsonNode propNode = jsonNode.get(propertyName);
			if (propNode != null && propNode.isTextual()) {
				String value = propNode.textValue();
				// Only strings starting with '{' are parsed; other text, non-text values and
				// absent fields are left as they are.
				if (value != null && value.startsWith("{")) {
					try {
						JsonNode parsed = ctx.objectMapper().readTree(value);
						jsonNode.set(propertyName, parsed);
					} catch (IOException e) {
						ctx.warn(jsonNode, BusinessKeyUtils.getBusinessKey(jsonNode), "Unable to unfold field %s!".formatted(
								propertyName), e);
					}
				}
			}
		}
		return jsonNode;
	}
}
