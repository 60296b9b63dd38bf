/*
 * Transfers calculation flows, keeping one item per uniqueName and state (Draft or Deployed).
 * Every supplied item is normalized first: flowId is removed and createdDate is copied into the
 * processing field. System fields and nulls are then dropped, a four-field whitelist is kept,
 * configuration is unfolded, and globalFormulaState is stripped from the configuration entries.
 * collectItems then keeps, for each key, the item with the greatest createdDate, and transform
 * passes the survivors to the consumer in first-seen key order before closing both ends.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * <p>Removing globalFormulaState from the configuration entries
 *
 * <p>Filter only the newest CF for a given uniqueName and draft state
 *
 * <p>Remove flowId
 */
public class TransformCalculationFlow implements Transformation {
	public static final String DIRNAME_CalculationFlow = "CalculationFlow";
	private static final String STATE_DRAFT = "Draft";
	private static final String STATE_DEPLOYED = "Deployed";

	public static final String CONFIGURATION = "configuration";
	/**
	 * A char plus a String concatenates, giving "+Draft" and "+Deployed".
	 */
	public static final String SUFFIX_STATE_DRAFT = '+' + STATE_DRAFT;
	public static final String SUFFIX_STATE_DEPLOYED = '+' + STATE_DEPLOYED;
	public static final String DISABLE_ON_SERVICE_ROLE_FIELD_NAME = "disableOnServiceRole";

	public static final TypeDescriptor DESCRIPTOR = new TypeDescriptor.Builder(DIRNAME_CalculationFlow)
		.addBusinessKeyElement("uniqueName", true)
		.addBusinessKeyElement("draft", true)
		.build();

	/**
	 * A missing draft field reads as false, as does anything else asBoolean does not read as true,
	 * so the state defaults to Deployed.
	 */
	private static String getState(JsonNode meta) {
		if(meta.path("draft").asBoolean())
			return STATE_DRAFT;
		else
			return STATE_DEPLOYED;
	}

	/**
	 * The key is built without going through DESCRIPTOR, from uniqueName plus a "state" element
	 * holding Draft or Deployed. Both the dedup map and the processing context use this key.
	 */
	public static BusinessKey businessKey(ObjectNode item) {
		BusinessKeyBuilder bkb = new BusinessKeyBuilder(2).add(item, "uniqueName");
		bkb.add("state", getState(item));
		return bkb.build();
	}

	public static final List<String> FIELDS_CF = ImmutableList.of(
		"uniqueName",
		"draft",
		CONFIGURATION,
		DISABLE_ON_SERVICE_ROLE_FIELD_NAME
	);

	public static final Function<ObjectNode, ObjectNode> TRANSFORM_setupCreateDate = x -> {
		ProcessingMarkers.copyField(x, ProcessingMarkers.processField(x), "createdDate");
		return x;
	};

	private static final Function<ObjectNode, ObjectNode> TRANSFORM_ignoredFields = RemoveFields.of(
		"flowId"
	);


	private final BasicSupplier supplier;
	private final BasicConsumer   consumer;

	private static Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
		// The createdDate copy must run before RemoveFields.SYSTEM and RetainFields, because
		// createdDate is not in FIELDS_CF and collectItems reads it from the processing field
		// after the whole chain.
		return TRANSFORM_ignoredFields
						.andThen(TRANSFORM_setupCreateDate)
		        .andThen(RemoveFields.SYSTEM)
		        .andThen(IgnoreNullValues.INSTANCE)
		        .andThen(new RetainFields(ctx, FIELDS_CF))
						.andThen(new UnfoldField(ctx, CONFIGURATION))
						.andThen(new RemoveGlobalFormulaState())
						;
	}

	public TransformCalculationFlow(BasicSupplier supplier, BasicConsumer consumer) {
		this.supplier = supplier;
		this.consumer = consumer;
	}

	/**
	 * There can be several CFs per uniqueName+state, the one with the greatest createdDate is the most actual one.
	 */
	@Override
	public void transform(ProcessingContext ctx, FilterDto filter) {
		try {
			Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
			// A null source yields no items, and the finally block still closes both ends.
			if (data != null) {
				// Normalization happens inside collectItems, before keying, because the key and
				// createdDate are read from the transformed item.
				HashMap<BusinessKey, ObjectNode> processed = collectItems(data, normalizeItemFunction(ctx));
				for (Map.Entry<BusinessKey, ObjectNode> entry : processed.entrySet()) {
					ObjectNode item = entry.getValue();
					consumer.acceptData(filter, DESCRIPTOR, ctx, item);
					ctx.itemProcessed(entry.getKey(), item);
				}
			}
		} finally {
			supplier.close();
			consumer.close();
		}
	}

	/**
	 * In the destination just the newest item with unique businessKey is uploaded.
	 * The previous ones are just discarded. Just the newest one with unique uniqueName+draft applies anyway.
	 */
	public static HashMap<BusinessKey, ObjectNode> collectItems(Iterable<ObjectNode> data, Function<ObjectNode, ObjectNode> transformItem) {
		// A LinkedHashMap keeps keys in first-seen order. Replacing the value of an existing key
		// with put does not move that key.
		HashMap<BusinessKey, ObjectNode> processed = new LinkedHashMap<>();

		for (ObjectNode item : data) {
			item = transformItem.apply(item);

			BusinessKey bk = businessKey(item);
			ObjectNode old = processed.get(bk);
			if (old != null) {
				String oldCreated = ProcessingMarkers.processField(old).path("createdDate").asText("");
				String newCreated = ProcessingMarkers.processField(item).path("createdDate").asText("");
				// createdDate values are compared as text. A missing value becomes "", so any
				// later item with a date replaces it, and on equal values the later item wins
				// because of >=.
				if (newCreated.compareTo(oldCreated) >= 0)
					processed.put(bk, item);
			} else {
				processed.put(bk, item);
			}
		}
		return processed;
	}

	/**
	 * Removes globalFormulaState from every entry of the configuration.
	 */
	private static class RemoveGlobalFormulaState extends TransformElement {
		@Override
		public ObjectNode apply(ObjectNode node) {
			// A configuration that is not an object is skipped. A missing entries node iterates
			// nothing, and each entry must be an object for the ObjectNode cast to succeed.
			if(node.path(CONFIGURATION).isObject())
				node.path(CONFIGURATION).path("entries").forEach(i -> ((ObjectNode) i).remove("globalFormulaState"));
			return node;
		}
	}
}
