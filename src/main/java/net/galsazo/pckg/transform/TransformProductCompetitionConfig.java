/*
 * Configures the shared TransformTypeBase processing for product competition configuration items.
 * It supplies a descriptor keyed on "label" and the list of fields to retain. It also builds a
 * FoldField over "fieldsMapping" and "filterCriteria", and the matching UnfoldField.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformProductCompetitionConfig extends TransformTypeBase {

	public TransformProductCompetitionConfig(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	public static final String DIRNAME = "ProductCompetitionConfig";
	public static final List<String> FIELDS_PCOMPCO = ImmutableList.of("fieldsMapping", "filterCriteria", "label", "options", "structure");
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("label", true)
			.build();
	private static final String[] FOLD_FIELDS = {"fieldsMapping", "filterCriteria"};
	/**
	 * Each call builds a new FoldField for the given context, because the folder depends on that
	 * context and nothing is cached.
	 */
	private static final Function<ProcessingContext, FoldField> foldFieldCreator = (ProcessingContext ctx) -> {
		return new FoldField(ctx, FOLD_FIELDS);
	};

	public static FoldField getFoldField(ProcessingContext ctx) {
		return foldFieldCreator.apply(ctx);
	}

	/**
	 * Reversing a FoldField built from the same FOLD_FIELDS keeps folding and unfolding in step on
	 * exactly those two fields.
	 */
	public static UnfoldField getUnFoldField(ProcessingContext ctx) {
		return getFoldField(ctx).reverse();
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	protected List<String> getRetainedFields() {
		return FIELDS_PCOMPCO;
	}

}
