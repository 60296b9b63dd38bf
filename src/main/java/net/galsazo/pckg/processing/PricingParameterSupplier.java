package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Provides way to fetch data from PricingParameters.
 */
public interface PricingParameterSupplier extends BasicSupplier {

	/**
	 * Lookup tables are processed separately from their metadata and data.
	 *
	 * @param context The context of processing, carries entire managed state.
	 * @return collection of filled metadata representing lookup tables.
	 */
	Iterable<ObjectNode> getLookupTables(ProcessingContext context);

	/**
	 * Fetch Metadata for Pricing Parameter of given type.
	 *
	 * @param context The context of processing, carries entire managed state.
	 * @param type    JSON that defines PricingParameter of type
	 * @return list of metadata for given pricing parameter type
	 */
	List<ObjectNode> getMetadata(ProcessingContext context, ObjectNode type);

	/**
	 * Fetch Data for Pricing Parameter defined by given type.
	 *
	 * @param context The context of processing, carries entire managed state.
	 * @param type    JSON that defines PricingParameter of type
	 * @return list of pricing parameter tokens
	 */
	List<ObjectNode> getData(ProcessingContext context, ObjectNode type);

	/**
	 * The generic supplier path sees only lookup tables, so BasicSupplier's sorting and type
	 * marking apply to them alone. Metadata and token data must be fetched per type through the
	 * overloads that take the type JSON.
	 */
	@Override
	default Iterable<ObjectNode> getData(ProcessingContext context) {
		return getLookupTables(context);
	}
}
