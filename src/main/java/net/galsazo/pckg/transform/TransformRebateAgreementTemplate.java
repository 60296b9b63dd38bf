/*
 * Configures TransformTypeBase for rebate agreement templates. It identifies items by uniqueName
 * and keeps only a fixed set of fields plus the common attributes.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.AttributeUtils;

public class TransformRebateAgreementTemplate extends TransformTypeBase {

	public static final String DIRNAME = "RebateAgreementTemplate";

	public static final List<String> FIELDS_RAT;

	/**
	 * A single element, uniqueName, forms the business key, and no other descriptor flags are set.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.build();

	static {
		// Three template-specific fields come first, then AttributeUtils' common attributes, all
		// copied into an immutable list.
		List<String> val = new ArrayList<>(Arrays.asList(
				"uniqueName",
				"label",
				"formulaName"));
		val.addAll(AttributeUtils.getCommonAttributes());
		FIELDS_RAT = ImmutableList.copyOf(val);
	}

	public TransformRebateAgreementTemplate(BasicSupplier supplier,
	                                        BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected List<String> getRetainedFields() {
		return FIELDS_RAT;
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}
}
