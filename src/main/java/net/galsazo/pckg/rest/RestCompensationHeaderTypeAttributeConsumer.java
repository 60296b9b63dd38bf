/*
 * Implements RestAttributeConsumer's fetch, create, update and delete hooks for compensation
 * header type attribute metas, each through one "COHTAM" call on pfxService. The fetch lists every
 * meta and uses neither the context nor the item. The other three work on one attribute entry. Its
 * key is formatted into the failure message and its value becomes the ProcessingException's
 * subject.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestCompensationHeaderTypeAttributeConsumer extends RestAttributeConsumer {

	public RestCompensationHeaderTypeAttributeConsumer(PfxClient client) {
		super(client);
	}

	@Override
	protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode item) {
		// The same full list comes back whatever item is passed in.
		return pfxService.fetch("fetch/COHTAM",
				e -> new ProcessingException(this.getClass().getSimpleName(),
						"Failed to get list of compensation header type attributes!", e));
	}

	@Override
	protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode newValue,
			Map.Entry<String, ObjectNode> attribute) {
		return pfxService.add("add/COHTAM", newValue,
				e -> new ProcessingException(attribute.getValue(),
						"Unable to create compensation header type attribute meta for %s"
								.formatted(attribute.getKey()),
						e));
	}

	/**
	 * Only the fields reported by changedAttributeMetaFields reach applyTransformations.
	 */
	@Override
	protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldValue, ObjectNode newValue,
			Map.Entry<String, ObjectNode> attribute, UnaryOperator<ObjectNode> applyTransformations) {
		// The diff first keeps only the meta fields that differ between old and new, then passes
		// them through applyTransformations. What that returns is the diff function's result.
		return pfxService.update("update/COHTAM", oldValue, newValue,
				(o, n) -> applyTransformations
						.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
				e -> new ProcessingException(attribute.getValue(),
						"Unable to update compensation header type attribute meta for %s".formatted(attribute.getKey()),
						e));
	}

	@Override
	protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode oldValue,
			Map.Entry<String, ObjectNode> attribute) {
		// A failed delete reports the attribute's key and node; a failed fetch reports only this
		// class name.
		return pfxService.delete("delete/COHTAM", oldValue,
				e -> new ProcessingException(attribute.getValue(),
						"Unable to delete compensation header type attribute meta for: %s".formatted(attribute.getKey()),
						e));
	}

}
