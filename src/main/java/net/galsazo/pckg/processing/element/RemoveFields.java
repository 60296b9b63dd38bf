/*
 * Deletes a fixed collection of field names from a JSON object in place and returns that same
 * object. The factory method picks the simplest transform for the number of names given, and two
 * shared instances strip the system marker fields.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import net.galsazo.pckg.processing.ProcessingMarkers;

public class RemoveFields extends TransformElement {

	/**
	 * These are the common system fields plus the two creator and updater name fields; SYSTEM
	 * strips this wider set, while COMMON_SYSTEM strips only the common ones.
	 */
	private static final Set<String> SYSTEM_FIELDS = new ImmutableSet.Builder<String>()
			.addAll(ProcessingMarkers.SET_COMMON_SYSTEM_FIELDS)
			.add("createdByName")
			.add("lastUpdateByName")
			.build();

	public static final RemoveFields COMMON_SYSTEM = new RemoveFields(new ImmutableSet.Builder<String>()
			.addAll(ProcessingMarkers.SET_COMMON_SYSTEM_FIELDS)
			.build());

	public static final RemoveFields SYSTEM = new RemoveFields(SYSTEM_FIELDS);

	private final Collection<String> toRemove;

	/**
	 * No names gives the identity function, one name gives a RemoveField, and more names give a
	 * RemoveFields over a list backed by the given array.
	 */
	public static Function<ObjectNode, ObjectNode> of(String... fields) {
		switch (fields.length) {
			case 0:
				return Function.identity();
			case 1:
				return new RemoveField(fields[0]);
			default:
				return new RemoveFields(Arrays.asList(fields));
		}
	}
	public RemoveFields(Collection<String> toRemove) {
		this.toRemove = toRemove;
	}

	@Override
	public ObjectNode apply(ObjectNode objectNode) {
		// Names the object does not have are simply skipped by remove, so unknown or repeated
		// names have no effect.
		for (String s : toRemove) {
			objectNode.remove(s);
		}
		return objectNode;
	}

}
