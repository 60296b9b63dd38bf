/*
 * Business-role transformation for the BusinessRole subdirectory under Security, keyed by
 * uniqueName. Before retention, groups and roles are rewritten into sorted arrays of non-empty
 * strings, and object members collapse to their uniqueName. Null values are then dropped, and only
 * uniqueName, label, groups and roles are kept. Everything else is inherited from
 * TransformTypeBase.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/*
 Business role with:
- a list of groups
- a list of roles

business key: uniqueName
dir name: Security/BusinessRole
 */
public class TransformBusinessRole extends TransformTypeBase {
	public static final String DIRNAME = "Security";
	public static final String SUB_DIRNAME = "BusinessRole";
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(SUB_DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.setPathResolver(Pair.of(DIRNAME, (Predicate<Path>) path -> {
				// Matches paths whose second name element is BusinessRole, ignoring case. For
				// example, Security/BusinessRole/a.json has getName(1) equal to "BusinessRole" and
				// matches, while a single-element path returns false.
				if (path.getNameCount() > 1) {
					String name = path.getName(1).toString();
					if(name.endsWith("/"))
						name = name.substring(0, name.length() - 1);
					return SUB_DIRNAME.equalsIgnoreCase(name);
				}
				return false;
			}))
			.build();

	public static final List<String> FIELDS_SIMPLE = ImmutableList.of(
			"uniqueName",
			"label"
	);

	private static final List<String> FIELDS = ImmutableList.of(
			"uniqueName",
			"label",
			"groups",
			"roles"
	);
	public static final String FIELD_groups = "groups";
	public static final String FIELD_roles = "roles";

	public static BusinessKey businessKey(ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	public TransformBusinessRole(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
		// Canonicalization runs before IgnoreNullValues and RetainFields. RetainFields receives
		// getRetainedFields(), so changing that override changes which fields survive.
		return RemoveFields.SYSTEM
				.andThen(TransformBusinessRole::canonicalizeCollections)
				.andThen(IgnoreNullValues.INSTANCE)
				.andThen(new RetainFields(ctx, getRetainedFields()));
	}

	@Override
	protected List<String> getRetainedFields() {
		return FIELDS;
	}

	public static ObjectNode canonicalizeCollections(ObjectNode item) {
		fieldToArrayOfStrings(item, FIELD_groups);
		fieldToArrayOfStrings(item, FIELD_roles);
		return item;
	}

	static void fieldToArrayOfStrings(ObjectNode item, String field) {
		JsonNode current = item.path(field);
		// Absent fields and fields that are not arrays are left untouched.
		if (current.isArray()) {
			ArrayNode arrayNode = (ArrayNode) current;
			ArrayList<String> items = new ArrayList<>(arrayNode.size());
			for (JsonNode jsonNode : arrayNode) {
				// Object members are reduced to their uniqueName, and non-text or empty values are
				// skipped. For example, [{"uniqueName":"b"}, "a", 5, ""] becomes ["a","b"];
				// duplicates are kept.
				if (jsonNode.isObject())
					jsonNode = jsonNode.path("uniqueName");
				if (!jsonNode.isTextual())
					continue;
				String val = jsonNode.asText("");
				if (!StringUtils.isEmpty(val))
					items.add(val);
			}
			// Natural-order sorting makes the result independent of source order, so the same set
			// of values always yields the same array.
			items.sort(null); // natural ordering
			ArrayNode newNode = item.arrayNode(items.size());
			items.forEach(newNode::add);
			// The field is replaced with a new array node rather than edited in place.
			item.set(field, newNode);
		}
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}

}
