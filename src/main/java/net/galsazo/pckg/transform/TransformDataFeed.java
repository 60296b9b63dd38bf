/*
 * Reads data feed items from a supplier, normalizes each one, hands each non-null result to a
 * consumer and records it in the processing context under its uniqueName. The static
 * normalizeItemFunction builds the normalization from the inherited base version, a retained-field
 * list, an ignored-field list and an extra step that adds owningFC handling. The supplier and
 * consumer are closed in a finally block, so they are closed even when reading or normalizing
 * throws.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformDataFeed extends TransformDataCollectionBase {

	/**
	 * An owningFC text value equal to this, ignoring case, is kept, and any other text value is
	 * removed, so "[system]" survives but "Sales" does not.
	 */
	private static final String OWNING_FC_SYSTEM = "[System]";

	public static final String DIRNAME = "DataFeed";

	public static final String FILENAME_item = "feed.json";

	private final BasicSupplier supplier;

	private final BasicConsumer consumer;

	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.setExperimental(true)
			.build();

	public TransformDataFeed(final BasicSupplier supplier, final BasicConsumer consumer) {
		this.supplier = supplier;
		this.consumer = consumer;
	}

	@Override
	public void transform(ProcessingContext ctx, FilterDto filter) {
		try {
			final Iterable<ObjectNode> data = this.supplier.getData(ctx, DESCRIPTOR);
			// A null partition is passed because a feed run normalizes items without one.
			final Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx, null);
			if (data != null) {
				for (ObjectNode item : data) {
					item = fTransformation.apply(item);
					// The normalization may yield null, and such an item is neither passed to the
					// consumer nor recorded.
					if (item != null) {
						this.consumer.acceptData(filter, DESCRIPTOR, ctx, item);
						// asText on a missing uniqueName yields an empty string, so such items are
						// recorded under "".
						ctx.itemProcessed(item.path("uniqueName").asText(), item);
					}
				}
			}
		} finally {
			this.supplier.close();
			this.consumer.close();
		}
	}

	public final static List<String> FIELDS_DataFeed = ImmutableList.of(
			"valid",
			"auxiliary",
			"locked",
			"view",
			"defaultDataSourceName",
			"lineSeperator",
			"fieldSeperator",
			"quoteChar",
			"draft",
			"fields",
			"formulaName",
			"query",
			"dbTable",
			"dbKey",
			"dbView",
			"reload",
			"type",
			"uniqueName",
			"label",
			"isPlasma");

	private static final List<String> FIELDS_DataFeed_Ignore = ImmutableList.of(
			"sourceName",
			"typeCode",
			"fetchVerb",
			"integrateVerb",
			"bulkloadVerb",
			"identikitCriteria",
			"isoCurrencies",
			"reservedWords",
			"messages",
			"isSelected",
			"dbTable",
			"dbKey",
			"dbView",
			"keyFields",
			"lastUpdateByName",
			"columnar",
			"rowCount",
			"loadableFields",
			"fieldNames",
			"keyFieldNames",
			"warnings",
			"queryable",
			"deployed",
			"warnFieldCount",
			"maxFieldCount");

	public static Function<ObjectNode, ObjectNode> normalizeItemFunction(final ProcessingContext ctx, final String partition) {
		// compose applies its argument first, so the extra step runs
		// removeIgnoredPropertiesFromField, then the owningFC lambda, then
		// RemoveFields.of("dbColumn"), then IgnoreNullValues.
		return normalizeItemFunction(ctx,
				FIELDS_DataFeed,
				FIELDS_DataFeed_Ignore,
				removeIgnoredPropertiesFromField()
						.andThen(IgnoreNullValues.INSTANCE
								.compose(RemoveFields.of("dbColumn"))
								.compose(item -> {
									// Only textual owningFC values are examined, so a missing,
									// null or non-text owningFC stays untouched.
									if (item.path("owningFC").isTextual()) {
										final String value = item.path("owningFC").textValue();
										if (!value.equalsIgnoreCase(OWNING_FC_SYSTEM)) {
											item.remove("owningFC");
										}
									}
									return item;
								})), partition);
	}

}
