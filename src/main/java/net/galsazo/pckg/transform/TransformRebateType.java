/*
 * Configures TransformTypeBase for rebate types. It identifies items by uniqueName and keeps six
 * type-specific fields plus the common attributes.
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

public class TransformRebateType extends TransformTypeBase {

	public static final String DIRNAME = "RebateType";
	public static final List<String> FIELDS_RBT;

	/**
	 * A single element, uniqueName, forms the business key, and no other descriptor flags are set.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.build();

	static {
		// The six rebate-type fields, including waterfallElement and the user group fields, are
		// followed by AttributeUtils' common attributes and copied into an immutable list.
		List<String> val = new ArrayList<>(
				Arrays.asList(
						"uniqueName",
						"label",
						"formulaName",
						"waterfallElement",
						"userGroupEdit",
						"userGroupViewDetails"));
		val.addAll(AttributeUtils.getCommonAttributes());
		FIELDS_RBT = ImmutableList.copyOf(val);
	}

	public TransformRebateType(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected List<String> getRetainedFields() {
		return FIELDS_RBT;
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}
}
