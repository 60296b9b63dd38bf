/*
 * Keeps only a whitelist of field names on a JSON object and removes every other field in place,
 * logging a warning to the processing context for each field it removes.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class RetainFields extends TransformElement {

	private final Set<String> retained;

	private final ProcessingContext ctx;

	public RetainFields(ProcessingContext ctx, Collection<String> fields) {
		this.ctx = ctx;
		// The names are copied into a HashSet, so each field lookup is constant time and later
		// changes to the caller's collection are not seen.
		retained = new HashSet<>(fields);
	}

	@Override
	public ObjectNode apply(ObjectNode objectNode) {
		Iterator<Map.Entry<String, JsonNode>> fields = objectNode.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> next = fields.next();
			String fieldName = next.getKey();
			// __PROC is always kept even when it is not listed; removal goes through the iterator
			// so the object can be changed while it is being walked.
			if (!retained.contains(fieldName) && !"__PROC".equals(fieldName)) {
				ctx.warn(objectNode, BusinessKeyUtils.getBusinessKey(objectNode),
						"Removing unknown fieldName '%s': %s".formatted(fieldName, next.getValue()), null);
				fields.remove();
			}
		}
		return objectNode;
	}

}
