/*
 * Deletes one named field from a JSON object in place and returns that same object, so it can sit
 * in a chain of transforms.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class RemoveField extends TransformElement {

	private final String toRemove;

	public RemoveField(String toRemove) {
		this.toRemove = toRemove;
	}

	@Override
	public ObjectNode apply(ObjectNode objectNode) {
		objectNode.remove(toRemove);
		return objectNode;
	}

}
