/*
 * Transfers calculated field sets keyed by label plus targetDate. Items are read in supplier
 * order, and only the first item for each key is normalized; later duplicates just get a warning.
 * Normalization removes system and run-state fields, drops nulls, keeps a whitelist and unfolds
 * configuration. A normalized item whose configuration.sourceTypeCode contains a dot is marked
 * SKIP and withheld from the consumer, yet it is still reported as processed. Supplier and
 * consumer are closed in a finally block.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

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

/**
 * Calculated field sets, identified by label and targetDate.
 */

public class TransformCalculatedFieldSet implements Transformation {
	public static final String DIRNAME = "CalculatedFieldSet";

	/**
	 * Label and targetDate together form the key, so two sets with the same label but different
	 * targetDate are distinct items.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("label", true)
			.addBusinessKeyElement("targetDate", false)
			.build();

	public static BusinessKey businessKey(ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	public static final List<String> FIELDS_CFS = ImmutableList.of(
			"label",
			"targetDate",
			"configuration",
			"relativeTargetDateDays",
			"userGroupEdit",
			"userGroupViewDetails",
			"keepManualOverrides",
			"writeOnlyChangedItems"
	);

	/**
	 * These fields are removed explicitly before RetainFields; none of them appear in FIELDS_CFS.
	 */
	private static final Function<ObjectNode, ObjectNode> TRANSFORM_ignoredFields = RemoveFields.of(
			"numberOfFailedItems",
			"numberOfItems",
			"status",
			"locale",
			"calculationStartDate",
			"calculationDate",
			"calculationMessages"
	);

	private final BasicSupplier supplier;
	private final BasicConsumer   consumer;

	/**
	 * UnfoldField runs last, after retention, so it sees only whitelisted fields.
	 * checkSourceTypeCode then reads configuration from the result of this chain.
	 */
	private static Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
		return RemoveFields.SYSTEM
				.andThen(TRANSFORM_ignoredFields)
				.andThen(IgnoreNullValues.INSTANCE)
				.andThen(new RetainFields(ctx, FIELDS_CFS))
				.andThen(new UnfoldField(ctx, "configuration"))
				;
	}

	public TransformCalculatedFieldSet(BasicSupplier supplier, BasicConsumer consumer) {
		this.supplier = supplier;
		this.consumer = consumer;
	}

	@Override
	public void transform(ProcessingContext ctx, FilterDto filter) {
		try {
			Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
			Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
			// there may be duplicates of the business key; only the first one is processed, the others get a warning
			HashMap<BusinessKey, Object> processed = new HashMap<>();
			if (data != null)
				for (ObjectNode item : data) {
					BusinessKey bk = businessKey(item);
					// put returns null only for a key not seen before, so the first occurrence in
					// supplier order wins. The map's value is only a placeholder.
					if (processed.put(bk, "") == null) {
						item = fTransformation.apply(item);

						if (checkSourceTypeCode(ctx, item))
							consumer.acceptData(filter, DESCRIPTOR, ctx, item);

						// This runs even for items marked SKIP, so the context records every first
						// occurrence.
						ctx.itemProcessed(bk, item);
					} else {
						ctx.warn(item, bk, String.format("Ignoring calculated field set %s, one with the same label and targetDate was already processed!", bk), null);
					}
				}
		} finally {
			supplier.close();
			consumer.close();
		}
	}

	/**
	 * If this structure references sourceTypeCode by id, let's mark this item to be skipped
	 */
	private boolean checkSourceTypeCode(ProcessingContext ctx, ObjectNode item) {
		// A missing configuration or sourceTypeCode yields an empty string, which passes the
		// check. For example, "abc" passes, while "abc.x" triggers a warning, marks the item SKIP
		// and returns false.
		String val = item.path("configuration").path("sourceTypeCode").asText("");
		if (val.contains(".")) {
			BusinessKey bk = businessKey(item);
			ctx.warn(bk, String.format("Calculated field set '%s' must be skipped. It references an instance object by id '%s', so it is not transferable between PFX instances or partitions.", bk, val), null);
			ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
			return false;
		}
		return true;
	}
}
