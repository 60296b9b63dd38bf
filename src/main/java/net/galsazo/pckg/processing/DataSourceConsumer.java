package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Provides way to consume data source entitlements in addition to data sources.
 */
public interface DataSourceConsumer extends BasicConsumer {
	/**
	 * Processes set of entitlements on single data source.
	 *
	 * @param context      The context of processing, carries entire managed state.
	 * @param datasource   data source on which entitlements are set.
	 * @param entitlements set of entitlements, each represented by entitlement JSON
	 */
	void processDataEntitlements(ProcessingContext context, ObjectNode datasource, Iterable<ObjectNode> entitlements);
}
