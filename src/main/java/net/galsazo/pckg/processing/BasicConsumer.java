package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.PackagingUtils;

/**
 * Consumes one item from processing context.
 *
 * @see PricingParameterConsumer
 */
public interface BasicConsumer {
	void acceptData(ProcessingContext ctx, ObjectNode data);

	/**
	 * Accepts data according to given filter. If the filter matches, consumes entity JSON to context underlying
	 * destination, otherwise marks it as skipped.
	 *
	 * @param data                 entity JSON to consume
	 * @param typeDescriptor       allows filter to check types
	 * @param ctx                  The processing context.
	 * @param filter               contains testing functionality for data filtering.
	 */
	default void acceptData(FilterDto filter, TypeDescriptor typeDescriptor, ProcessingContext ctx, ObjectNode data) {
		// The filter runs first. Items it rejects are never consumed and are only marked SKIP.
		if (filter.generateTestFunction(typeDescriptor).test(data)) {
			try {
				acceptData(ctx, data);
			} catch (Exception e) {
				// Skippable validation errors are logged and swallowed so the run continues. Every
				// other exception is logged and rethrown unchanged.
				if (PackagingUtils.shouldSkipValidationErrorException(ctx, e)) {
					ctx.error(getClass().getSimpleName(), "Skipping validation error exception", e);
				} else {
					ctx.error(getClass().getSimpleName(), e.getMessage(), e);
					throw e;
				}
			}

		} else {
			ProcessingMarkers.setAction(data, ProcessingMarkers.Action.SKIP);
		}
	}

	default void close() {

	}
}
