/*
 * Stores processing bookkeeping inside each entity JSON under a nested object at the __PROC key:
 * source and target ids, type code, supplier id, transformation type and the planned Action.
 * Setters create that object on demand through processField, while getters read via path, so they
 * never create it and yield a missing node instead. removeProcessField and setProcessField let a
 * caller detach the block and later put it back, and copySystemFields and withRemovedFields move
 * or temporarily hide plain fields.
 */
package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.function.Supplier;

public interface ProcessingMarkers {

	/**
	 * Fields copied as a group by copySystemFields.
	 */
	Set<String> SET_COMMON_SYSTEM_FIELDS = ImmutableSet.of(
			"createDate",
			"createdBy",
			"lastUpdateBy",
			"lastUpdateDate",
			"updateDate",
			"updatedBy",
			"typedId", "version", "id"
	);

	String FIELD_PROCESS = "__PROC",
			FIELD_sourceId  = "sourceId",
			FIELD_targetId = "targetId",
			FIELD_typeCode = "typeCode",
			FIELD_action = "action",
			FIELD_type = "type",
			FIELD_supplierId = "supplierId";

	enum Action {
		CREATE, UPDATE, SKIP, DELETE, IGNORE

	}
	static ObjectNode processField(ObjectNode root) {
		return objectNode(root, FIELD_PROCESS);
	}

	static JsonNode removeProcessField(ObjectNode root) {
		// Always returns a node, never null: MissingNode when the root is null or had no block.
		final JsonNode retVal = root != null ? root.remove(FIELD_PROCESS) : null;
		return retVal != null ? retVal : MissingNode.getInstance();
	}

	static void setProcessField(ObjectNode root, JsonNode process) {
		// Anything that is not an object, including the MissingNode from removeProcessField, is
		// ignored, so the remove and set pair round-trips an entity that had no block.
		if(process instanceof ObjectNode) {
			root.set(FIELD_PROCESS, process);
		}
	}

	static ObjectNode objectNode(ObjectNode node, String fieldName) {
		// Creates the child when absent; if the field exists but holds a non-object such as a
		// string, the cast throws ClassCastException.
		return node.has(fieldName) ? (ObjectNode) node.get(fieldName) : node.putObject(fieldName);
	}

	static JsonNode getSourceId(ObjectNode root) {
		return root.path(FIELD_PROCESS).path(FIELD_sourceId);
	}

	static void setSourceId(ObjectNode root, String id, String typeCode) {
		processField(root).put(FIELD_sourceId, id);
		if(typeCode != null) { processField(root).put(FIELD_typeCode, typeCode); }
	}

	static void setSourceId(ObjectNode root, Long id, String typeCode, String supplierId) {
		ObjectNode process = processField(root);
		// A null id is stored as JSON null rather than left out.
		process.put(FIELD_sourceId, id);
		if(typeCode != null) { process.put(FIELD_typeCode, typeCode); }
		if(supplierId != null) {
			process.put(FIELD_supplierId, supplierId);
		}
	}


	static JsonNode getTypeCode(ObjectNode root) {
		final JsonNode path = root.path(FIELD_PROCESS).path(FIELD_typeCode);
		// Folds an explicit JSON null into MissingNode so callers need only one check.
		if(path.isMissingNode() || path.isNull()) {
			return MissingNode.getInstance();
		}
		return path;
	}

	static JsonNode getSupplierId(ObjectNode root) {
		return root.path(FIELD_PROCESS).path(FIELD_supplierId);
	}

	static void setSupplierId(ObjectNode root, String supplierId) {
		processField(root).put(FIELD_supplierId, supplierId);
	}

	static JsonNode getTargetId(ObjectNode root) {
		return root.path(FIELD_PROCESS).path(FIELD_targetId);
	}

	static void setTargetId(ObjectNode root, String id) {
		processField(root).put(FIELD_targetId, id);
	}

	static void setTargetId(ObjectNode root, Long id) {
		processField(root).put(FIELD_targetId, id);
	}

	static void setTargetId(ObjectNode root, JsonNode id) {
		if(id.isMissingNode() || id.isNull()) {
			processField(root).remove(FIELD_targetId);
		} else {
			processField(root).set(FIELD_targetId, id);
		}
	}

	static void setTransformationType(ObjectNode root, String type) {
		processField(root).put(FIELD_type, type);
	}

	static String getTransformationType(ObjectNode root) {
		// Falls back to the empty-string default when no type was set.
		return  root.path(FIELD_PROCESS).path(FIELD_type).asText("");
	}

	static Action getAction(ObjectNode root) {
		final JsonNode path = root.path(FIELD_PROCESS).path(FIELD_action);
		if(path.isMissingNode() || path.isNull()) {
			return null;
		} else {
			// valueOf throws IllegalArgumentException if the stored text is not an exact Action
			// constant name.
			return Action.valueOf(path.asText());
		}
	}

	static void setAction(ObjectNode root, Action action) {
		// Null clears the marker, so getAction returns null again.
		if(action == null) {
			processField(root).remove(FIELD_action);
		} else {
			processField(root).put(FIELD_action, action.toString());
		}
	}

	static void copyField(ObjectNode source, ObjectNode target, String name) {
		final JsonNode node = source.path(name);
		if(node.isMissingNode()) {
			// For workflowFormulaName a missing source value is written as an explicit JSON null
			// on the target instead of removing the field.
			if("workflowFormulaName".equals(name)) {
				target.set(name, null);
			} else {
				target.remove(name);
			}
		} else {
			// The deep copy keeps source and target independent, so later edits to one do not show
			// in the other.
			target.set(name, node.deepCopy());
		}
	}

	static void copySystemFields(ObjectNode source, ObjectNode target) {
		for (String s : SET_COMMON_SYSTEM_FIELDS) {
			copyField(source, target, s);
		}
	}

	/**
	 * Runs the action while given fields are removed from the item, then puts the removed fields back
	 *
	 * @param item source JSON from which the fields should be removed
	 */
	static <T> T withRemovedFields(ObjectNode item, Supplier<T> action, String... fields) {
		// Slots stay null for fields the item did not have, and those fields are not added back
		// afterwards.
		final JsonNode[] removed = new JsonNode[fields.length];
		for (int i = 0; i < fields.length; i++) {
			removed[i] = item.remove(fields[i]);
		}

		try {
			return action.get();
		} finally {
			// Runs in finally, so the fields are restored even when the action throws; restored
			// fields move to the end of the item's field order.
			for (int i = 0; i < fields.length; i++) {
				if (removed[i] != null) {
					item.set(fields[i], removed[i]);
				}
			}
		}
	}
}
