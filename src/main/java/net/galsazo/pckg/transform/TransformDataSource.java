/*
 * Reads data sources from a supplier, keeps those that pass the filter's test for this descriptor,
 * normalizes each one and passes it to a consumer. Unless the context is shallow or set to keep
 * data entitlements, the entitlements of each source are then fetched from the supplier and handed
 * to the consumer. Each item is recorded under its uniqueName after that. Normalization is the
 * inherited base version with this type's retained and ignored lists and an extra step. The
 * supplier and consumer are closed in a finally block.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.DataSourceConsumer;
import net.galsazo.pckg.processing.DataSourceSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformDataSource extends TransformDataCollectionBase {

	private final DataSourceSupplier supplier;

	private final DataSourceConsumer consumer;

	public static final String DIRNAME = "DataSource";

	public static final String FILENAME_item = "source.json";

	/**
	 * The key is uniqueName alone. The descriptor also marks preferences as possible and data
	 * entitlements as something a run can ignore.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.setCanHavePreferences(true)
			.setCanIgnoreDataEntitlements(true)
			.build();

	public static BusinessKey businessKey(final ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	public static final String SOURCE_ID = "sourceId";
	public static final String SOURCE_TYPE_CODE = "sourceTypeCode";

	public static final List<String> FIELDS_DataSource = ImmutableList.of(
			"persistedObjectClass",
			"valid",
			"auxiliary",
			"locked",
			"view",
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
			SOURCE_TYPE_CODE,
			SOURCE_ID,
			"sourceLabel",
			"isPlasma",
			"dataEntitlements",
			"useLegacyFeedMapping",
			"metaDescription");

	/**
	 * These are field names for data entitlement records, kept separate from the data source's own
	 * fields.
	 */
	public final static List<String> DATA_ENTITLEMENT_FIELDS = ImmutableList.of(
			"sourceName",	// DataSource identifier
			"userGroup",
			"dtoFilter");

	private static final List<String> FIELDS_DataSource_Ignore = ImmutableList.of(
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
			"status",
			"lastUpdateByName",
			"warningsOn",
			"lastDataModificationDate",
			"rowCount",
			"calculationDate",
			"calculationStartDate",
			"calculationMessages",
			"lastDataModificationDate",
			"columnar",
			"loadableFields",
			"fieldNames",
			"keyFieldNames",
			"warnings",
			"sourceless",
			"queryable",
			"deployed",
			"warnFieldCount",
			"maxFieldCount",
			"default");

	public TransformDataSource(final DataSourceSupplier supplier, final DataSourceConsumer consumer) {
		this.supplier = supplier;
		this.consumer = consumer;
	}

	@Override
	public void transform(ProcessingContext ctx, FilterDto filter) {
		try {
			final Iterable<ObjectNode> data = this.supplier.getData(ctx, DESCRIPTOR);
			// A null partition is passed because a data source run normalizes without one.
			final Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx, null);
			if (data != null) {
				// The filter test runs on raw supplier items, before normalization, and all
				// passing items are collected into a list before any is processed. The filter must
				// not be null whenever the supplier returns data.
				final Iterable<ObjectNode> filtered = StreamSupport.stream(data.spliterator(), false)
						.filter(filter.generateTestFunction(DESCRIPTOR)).collect(Collectors.toList());
				for (ObjectNode item : filtered) {
					item = fTransformation.apply(item);
					this.consumer.acceptData(filter, DESCRIPTOR, ctx, item);
					// Entitlements are fetched only after the source itself has been accepted, and
					// they are fetched once for each item that passes the filter.
					if (!ctx.isShallow() && !ctx.isKeepDataEntitlements()) {
						final Iterable<ObjectNode> dataEntitlements = this.supplier.getDataEntitlements(ctx, item);
						this.consumer.processDataEntitlements(ctx, item, dataEntitlements);
					}
					// A missing uniqueName is recorded as an empty string.
					ctx.itemProcessed(item.path("uniqueName").asText(), item);
				}
			}
		} finally {
			this.supplier.close();
			this.consumer.close();
		}
	}

	public static Function<ObjectNode, ObjectNode> normalizeItemFunction(final ProcessingContext ctx, final String partition) {
		// Here IgnoreNullValues runs before removeIgnoredPropertiesFromField, which is the reverse
		// of the data mart order.
		return normalizeItemFunction(ctx,
				FIELDS_DataSource,
				FIELDS_DataSource_Ignore,
				IgnoreNullValues.INSTANCE
						.andThen(removeIgnoredPropertiesFromField()), partition);
	}

}
