package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Removes entities from the destination of the processing context, with optional filtering.
 */
public interface DeleteConsumer {
	/**
	 * Deletes data according to given filter. If the filter matches, deletes entity from context underlying destination
	 *
	 * @param data         entity JSON to check for deletion.
	 * @param typeDescriptor       allows filter to check types
	 * @param ctx                  The processing context.
	 * @param filter               contains testing functionality for data filtering.
	 *
	 * @return true if the entity was in fact deleted, false if it wasn't.
	 */
    default boolean deleteData(FilterDto filter, TypeDescriptor typeDescriptor, ProcessingContext ctx, ObjectNode data) {
        // Only matching items reach deleteData. Non-matching items are marked SKIP and reported as
        // not deleted.
        if (filter.generateTestFunction(typeDescriptor).test(data)) {
			return deleteData(ctx, data);
        } else {
            ProcessingMarkers.setAction(data,
                    ProcessingMarkers.Action.SKIP);
        }

		return false;
    }

	boolean deleteData(ProcessingContext context, ObjectNode data);
}
