package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Provides way to fetch data source entitlements in addition to data sources.
 */
public interface DataSourceSupplier extends BasicSupplier {

	/**
	 * Fetches entitlements for given data source
	 *
	 * @param context    The context of processing, carries entire managed state.
	 * @param datasource data source on which entitlements are set.
	 * @return entitlements of the data source, each represented by entitlement JSON
	 */
	Iterable<ObjectNode> getDataEntitlements(ProcessingContext context, ObjectNode datasource);
}
