/*
 * Copies advanced configuration entries, keyed by their "key" field, from the supplier to the
 * consumer. System fields are stripped from each item, which is then reduced to key, value and
 * type. The item is then handed to the consumer and reported to the context under its key text.
 * Supplier and consumer are closed once the pass ends, whether it finishes or throws.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformAdvancedConfiguration implements Transformation {
	public static final String DIRNAME = "AdvancedConfiguration";
	public static final String TYPE_CODE = "CONFIG_ADVCFG";
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
	  .addBusinessKeyElement("key", true)
	  .build();

	public static BusinessKey businessKey(ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	public static final List<String> FIELDS = ImmutableList.of(
	  "key",
	  "value",
	  "type"
	);

	private final BasicSupplier supplier;
	private final BasicConsumer   consumer;

	public TransformAdvancedConfiguration(BasicSupplier supplier, BasicConsumer consumer) {
		this.supplier = supplier;
		this.consumer = consumer;
	}

	@Override
	public void transform(ProcessingContext ctx, FilterDto filter) {
		// The finally block closes both ends even when reading, transforming or accepting an item
		// throws an exception.
		try {
			Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
			Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
			// A null data source produces no items, but both ends are still closed.
			if (data != null)
				for (ObjectNode item : data) {
					item = fTransformation.apply(item);   // remove unused fields
					consumer.acceptData(filter, DESCRIPTOR, ctx, item);
					// The item is reported with its raw key text rather than with a BusinessKey
					// from the descriptor. A missing key field yields an empty string, because
					// path returns a missing node whose asText is "".
					ctx.itemProcessed(item.path("key").asText(), item);
				}
		} finally {
			supplier.close();
			consumer.close();
		}
	}

	private Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
		// System fields are removed first, and RetainFields then drops everything outside FIELDS.
		return RemoveFields.SYSTEM
		  .andThen(new RetainFields(ctx, FIELDS));
	}


}
