package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Optional;

import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.AttributeUtils;

/**
 * Supplies data of one entity type into processing context.
 *
 * @see PricingParameterSupplier
 */
public interface BasicSupplier {
	Iterable<ObjectNode> getData(ProcessingContext context);

	/**
	 * Fetches data, sorts attributes and fields of the entities and marks each item with the name of given type.
	 *
	 * @param type         The type descriptor of the fetched entities.
	 * @param ctx          The processing context.
	 * @return collection of entity JSONs
	 */
	default Iterable<ObjectNode> getData(ProcessingContext ctx, TypeDescriptor type) {
		Iterable<ObjectNode> retVal;

		try {
			// Sorting wraps the raw supplier output. Any failure is reported to the context before
			// it is rethrown.
			retVal = AttributeUtils.sortAttributesAndFields(type, ctx, getData(ctx));
		} catch (Exception e) {
			ctx.error(getClass().getSimpleName(), e.getMessage(), e);
			throw e;
		}

		if (retVal != null && type != null) {
			Iterable<ObjectNode> finalRetVal = retVal;
			// Marking is lazy. Each call to iterator() starts a new pass that writes the type name
			// onto each item as it is pulled. A null result or null type leaves items unmarked.
			retVal = () -> new TransformingIterator<>(finalRetVal.iterator(),
					p -> {
						String typeName = type.getName();
						ProcessingMarkers.setTransformationType(p, typeName);

						return p;
					});
		}

		return retVal;
	}

	/**
	 * Returns null for a null iterator. Every call to iterator() returns the same iterator, so the
	 * result can be traversed only once.
	 */
	static Iterable<ObjectNode> toIterable(Iterator<ObjectNode> it) {
		return Optional.ofNullable(it)
				.map(i -> (Iterable<ObjectNode>) () -> i)
				.orElse(null);
	}

	default void close() {

	}
}
