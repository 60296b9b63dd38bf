/*
 * Normalizes SimulationPA items in its own loop rather than through TransformTypeBase. transform
 * pulls items from the supplier and runs the inherited item normalization with this type's keep
 * and drop lists. It then cleans each keyFields entry and each element of the rollups and
 * scenarios arrays, passes the item to the consumer and records it under uniqueName. The supplier
 * and consumer are closed in a finally block when the loop ends. The normalization helpers are
 * static and need only the context and an optional partition.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

import org.apache.commons.lang3.StringUtils;

public class TransformSimulationPA extends TransformDataCollectionBase
{
	public static final String DIRNAME = "SimulationPA";
	public static final String FILENAME_item = "simulation.json";


	public static final String FIELD_SCENARIOS = "scenarios";
	public static final String FIELD_ROLLUPS = "rollups";
	public static final String FIELD_KEYFIELDS = "keyFields";
	
	public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
	        .build();

	/**
	 * Scenario elements are keyed by name plus label, while rollup elements below use label alone.
	 */
	public final static TypeDescriptor SCENARIO_DESCRIPTOR = TypeDescriptor.builder(FIELD_SCENARIOS)
			.addBusinessKeyElement("name", true)
			.addBusinessKeyElement("label", false)
	        .build();
	
	public final static TypeDescriptor ROLLUP_DESCRIPTOR = TypeDescriptor.builder(FIELD_ROLLUPS)
			.addBusinessKeyElement("label", false)
	        .build();
	
	public static final List<String> FIELDS_SimulationPA_KeyFields_Ignore = ImmutableList.of("name","rank");

	public static final List<String> FIELDS_SimulationPA_Rollup_Ignore = ImmutableList.of("draft", "ownerAndLabel");
	public static final List<String> FIELDS_SimulationPA_Scenario_Ignore = ImmutableList.of("calculationResults", "numberOfItems", "ownerTypedId");
	public static final List<String> FIELDS_SimulationPA_IgnoreBase = ImmutableList.of("calculationMessages", "rowCount", "calculationStartDate", "calculationDate", "messages", "status","sourceName" ,"dbTable", "dbKey",
		"localFields", "loadableFields", "fieldNames", "keyFieldNames", "keyFields", "queryable", "deployed");
	public static final List<String> FIELDS_SimulationPA = ImmutableList.of(
				"source", "baseCcyCode", "normalization", "baseUomCode", "valid", "auxiliary", "locked", "view", "query", "reload", "type", "isPlasma",
				"sources", "uniqueName", "label","fields",
 				"simulations", "lastDataModificationDate", "scenarios", "rollups", "owner");

	private final BasicSupplier supplier;
	private final BasicConsumer consumer;

	public TransformSimulationPA(BasicSupplier supplier, BasicConsumer consumer)
	{
		this.supplier = supplier;
		this.consumer = consumer;
	}

	public static BusinessKey businessKey(ObjectNode item)
	{
		return DESCRIPTOR.businessKey(item);
	}

	public static Function<ObjectNode, ObjectNode> normalizeItemFunction(final ProcessingContext ctx, final String sourcePartition)
	{
		// An explicit partition wins; otherwise the SOURCE_partition value from the context is
		// used. A null result skips the changeDbTable step on key fields.
		final String partition = sourcePartition != null ? sourcePartition : (String) ctx.get("SOURCE_partition");
		// Passed to the inherited overload and reused below on each keyFields entry. It first
		// drops what removeIgnoredPropertiesFromField selects, then null values.
		Function<ObjectNode, ObjectNode> normalizeField = removeIgnoredPropertiesFromField().andThen(IgnoreNullValues.INSTANCE);

		return normalizeItemFunction(ctx, FIELDS_SimulationPA, FIELDS_SimulationPA_IgnoreBase, normalizeField, partition)
				.andThen ( (ObjectNode x) -> {
					// When keyFields is absent, path returns a missing node, and iterating it
					// yields nothing, so the item passes unchanged. Non-object entries are
					// skipped.
					JsonNode fields = x.path(FIELD_KEYFIELDS);
					for (JsonNode field : fields)
					{
						if  ( field.isObject())
						{
							normalizeField.apply((ObjectNode) field);
							if ( partition != null)
							{
								// Entries are changed in place, so the returned x already carries
								// the updated key fields.
								changeDbTable((ObjectNode) field, partition, "PARTITION");
							}
						}
					}
					return x;
				});
	}

	private static Function<ObjectNode, ObjectNode> normalizeScenarioFunction(final String fieldName) {
		return RemoveFields.SYSTEM
				.andThen(IgnoreNullValues.INSTANCE)
				.andThen(new RemoveFields(  Objects.equals( fieldName , FIELD_ROLLUPS) ? FIELDS_SimulationPA_Rollup_Ignore : FIELDS_SimulationPA_Scenario_Ignore));  //remove fields without useful data
	}

	/**
	 * Does nothing unless the named property is an array. Each object element is cleaned in place,
	 * so the caller keeps using the same item. A fresh function chain is built for every element.
	 */
	public static void normalizeScenario( ObjectNode item,  final String fieldName)
	{
		if ( item.path(fieldName).isArray() )
		{
			item.path(fieldName).forEach( node ->
			{
				if ( node.isObject() )
					normalizeScenarioFunction(fieldName).apply( (ObjectNode) node);
			});
		}
	}

	@Override public void transform(ProcessingContext ctx, FilterDto filter)
	{
		try
		{
			Iterable<ObjectNode> data = supplier.getData(ctx,DESCRIPTOR);
			Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx, null );
			if ( data != null )
			{
				for (ObjectNode item : data )
				{
					// The result is reassigned so that the scenario cleanup, the consumer and the
					// context all see the value the chain returned.
					item = fTransformation.apply(item);
					normalizeScenario( item, FIELD_ROLLUPS );
					normalizeScenario( item, FIELD_SCENARIOS );

					consumer.acceptData( filter, DESCRIPTOR, ctx, item);
					// Recorded only after the consumer has accepted the item. If acceptData
					// throws, the item is not recorded and control goes straight to finally.
					ctx.itemProcessed( item.path("uniqueName").asText(),item );
				}
			}
		}
		finally
		{
			// Runs even when getData or a transformation throws. If supplier.close throws,
			// consumer.close is not reached.
			supplier.close();
			consumer.close();
		}
	}

	/**
	 * True only for a present text node with non-empty text. A numeric node, a null node or ""
	 * gives false.
	 */
	public static boolean isNodeTextExist (JsonNode node){
		return node != null && !node.isMissingNode() && node.isTextual() && !StringUtils.isEmpty(node.asText());
	}

	/**
	 * True only for a node holding an int value. Long, decimal or numeric-text nodes give false.
	 */
	public static boolean isNodeIntegerExist (JsonNode node){
		return node != null && !node.isMissingNode() && node.isInt();
	}
}
