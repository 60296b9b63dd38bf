package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.Function;

/**
 * Gives consumption functionality on Lookup table and multi-token data
 */
public interface PricingParameterConsumer extends BasicConsumer {

	/**
	 * Defines prepared method. Prepared method fetches any data it need prior to be outer method invoked.
	 *
	 * @param context The context of processing, carries entire managed state.
	 * @return instance of {@link Function} which is outer method called from {@link
	 * PricingParameterConsumer#acceptLookupTable(ProcessingContext, ObjectNode)}
	 */
	Function<ObjectNode, ObjectNode> prepareLookupTable(ProcessingContext context);

	/**
	 * Consumes one Lookup table.
	 *
	 * @param context The context of processing, carries entire managed state.
	 * @param data    to consume by method
	 */
	void acceptLookupTable(ProcessingContext context, ObjectNode data);

	/**
	 * Consumes metadata belonging to type of PricingParameter.
	 *
	 * @param context  The context of processing, carries entire managed state.
	 * @param typeData definition of PricingParameter, not an instance!
	 * @param metadata instances containing metadata
	 */
	void acceptMetadata(ProcessingContext context, ObjectNode typeData, List<ObjectNode> metadata);

	/**
	 * Consumes data belonging to type of PricingParameter.
	 *
	 * @param context  The context of processing, carries entire managed state.
	 * @param typeData definition of PricingParameter, not an instance!
	 * @param data     instances containing pricing parameter data
	 */
	void acceptData(ProcessingContext context, ObjectNode typeData, List<ObjectNode> data);

	/**
	 * On the generic BasicConsumer path, including the filtered acceptData, every item is treated
	 * as a lookup table. Metadata and parameter data must go through the overloads that take the
	 * type JSON.
	 */
	@Override
	default void acceptData(ProcessingContext context, ObjectNode data) {
		acceptLookupTable(context, data);
	}
}
