/*
 * Exports dashboards. Each item from the supplier is normalized, checked for references that point
 * into the source instance, and passed to the consumer only when none is found. Normalization
 * strips system fields, null values and nodeId, keeps only FIELDS_Dashboard and, unless the
 * context is shallow, unfolds the configuration field. An item with such a reference is marked
 * SKIP and a warning is raised through the context against its business key, yet every item, sent
 * or not, is reported to the context as processed. The supplier and consumer are closed in a
 * finally block.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformDashboard implements Transformation {

	public static final String PFX_VERSION_WITH_FOLDERS = "15.0.0-SNAPSHOT";

	public static final String PFX_VERSION_WITHOUT_CATEGORIES = "16.0.0-SNAPSHOT";

	public static final String DIRNAME = "Dashboard";

	public static final String LOGICLESS = "logicless";

	public static final String CATEGORY = "category";

	public static final List<String> FIELDS_Dashboard = ImmutableList.of("uniqueName", "label", "configuration",
			"targetDate", "relativeTargetDateDays", "hide", "userGroupEdit", "userGroupViewDetails", CATEGORY,
			"dynamicInputs", "labelTranslations", LOGICLESS, "folder", "metaDescription");

	private static final List<String> FIELDS_DB_REMOVE = ImmutableList.of("nodeId");

	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.setCanHavePreferences(true)
			.setCanIgnoreUserGroup(true).build();

	/**
	 * The whole url must match and the id must be digits only. For example,
	 * /lookuptablemanager.fetch/42 matches, while /lookuptablemanager.fetch/42/ and
	 * /lookuptablemanager.fetch/abc do not.
	 */
	private static final Pattern MATCH_FETCH_LOOKUP_TABLE = Pattern.compile("^/lookuptablemanager.fetch/[0-9]+$");

	private final BasicSupplier supplier;

	private final BasicConsumer consumer;

	public TransformDashboard(BasicSupplier supplier, BasicConsumer consumer) {
		this.supplier = supplier;
		this.consumer = consumer;
	}

	/**
	 * Delegates to the descriptor, whose only business key element is uniqueName.
	 */
	public static BusinessKey businessKey(ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	@Override
	public void transform(ProcessingContext ctx, FilterDto filter) {
		try {
			// The normalizing function is built once per run, before any data is read, because it
			// depends only on the context.
			Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
			Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
			// A null data set is treated as empty, and the streams are still closed.
			if (data != null) {
				for (ObjectNode itemOriginal : data) {
					ObjectNode item = fTransformation.apply(itemOriginal);
					// The check may set the SKIP marker on the item, and the consumer receives
					// only items that pass.
					if (checkUnresolvedReferences(ctx, item)) {
						consumer.acceptData(filter, DESCRIPTOR, ctx, item);
					}
					// Runs for every item, including skipped ones, and is keyed by the uniqueName
					// text of the normalized item.
					ctx.itemProcessed(item.path("uniqueName").asText(), item);
				}
			}
		} finally {
			supplier.close();
			consumer.close();
		}
	}

	/**
	 * Returns false and marks the item SKIP at the first reference that cannot move between
	 * instances. Returns true when none is found; a DM. filter url does not end the check.
	 */
	private boolean checkUnresolvedReferences(ProcessingContext ctx, ObjectNode item) {
		// path() never returns null, so a missing configuration gives a missing node whose lookups
		// below yield empty text and no inputs.
		JsonNode configuration = item.path("configuration");

		// check sourceTypedId
		String sourceTypedId = configuration.path("sourceTypedId").asText("");
		// A source typedId makes the whole dashboard non-transferable. This check runs before the
		// widget inputs are examined, so its warning is the one raised when both apply.
		if (!sourceTypedId.isEmpty()) {
			final BusinessKey bk = businessKey(item);
			ctx.warn(bk, String.format(
					"Dashboard '%s' must be skipped. It references an instance object by typedId '%s', so"
					+ " it is not transferable between PFX instances or partitions.",
					bk, sourceTypedId), null);
			ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
			return false;
		}

		// check widgets
		Iterable<JsonNode> inputs = () -> configuration.path("inputs").elements();
		for (JsonNode node : inputs) {
			if (node.isObject()) { // otherwise skip
				String lookupTableId;
				// A non-empty lookupTableId ends the check at the first such widget. Later inputs
				// are not examined, so at most one warning is raised per dashboard.
				if (!(lookupTableId = node.path("lookupTableId").asText("")).isEmpty()) {
					// lookupTableId reference cannot be resolved in other PFX environment
					final BusinessKey bk = businessKey(item);
					ctx.warn(bk, String.format(
							"Dashboard '%s' must be skipped. Its configuration references a lookup table object"
							+ " by id '%s', so it is not transferable between PFX instances or partitions.",
							bk, lookupTableId), null);
					ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
					return false;
				}

				String url = node.path("url").asText("");
				if (!url.isEmpty()) {
					// Urls are tested in order: a lookup-table fetch url first, then DMDIMFILTER
					// urls. Any other non-empty url, on a widget of any other type, passes without
					// a warning.
					if (MATCH_FETCH_LOOKUP_TABLE.matcher(url).matches()) {
						// url reference pointing to existing lookup table cannot be resolved in other PFX environment
						final BusinessKey bk = businessKey(item);
						ctx.warn(bk, String.format(
								"Dashboard '%s' must be skipped. Its configuration references a lookup table object"
								+ " by url '%s', so it is not transferable between PFX instances or partitions.",
								bk, url), null);
						ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
						return false;
					} else if (node.path("type").asText("").equals("DMDIMFILTER") && node.path("url").isTextual()) {
						if (node.path("url").asText().startsWith("DM.")) {
							// branch OK -> no problem
							continue;
						}
						// url reference pointing to the database specific object must be skipped
						final BusinessKey bk = businessKey(item);
						ctx.warn(bk, String.format(
								"Dashboard '%s' must be skipped. Its configuration references an object by database-specific"
								+ " url '%s', so it is not transferable between PFX instances or partitions.",
								bk, url), null);
						ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
						return false;
					}
				}
			}
		}
		// Reached only when sourceTypedId is empty and no input triggered a skip.
		return true;
	}

	private Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
		// System fields and nulls are removed first, then nodeId, then anything outside
		// FIELDS_Dashboard. The configuration unfold is appended last and only for non-shallow
		// runs, so it sees the already filtered item.
		Function<ObjectNode, ObjectNode> retVal = RemoveFields.SYSTEM
				.andThen(IgnoreNullValues.INSTANCE)
				.andThen(new RemoveFields(FIELDS_DB_REMOVE))
				.andThen(new RetainFields(ctx, FIELDS_Dashboard));
		if (!ctx.isShallow()) {
			retVal = retVal.andThen(new UnfoldField(ctx, "configuration"));
		}
		return retVal;
	}

}
