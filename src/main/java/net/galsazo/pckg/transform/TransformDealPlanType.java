/*
 * Configures the shared type transformation from TransformTypeBase for deal plan types. It
 * supplies a descriptor keyed on uniqueName and the list of fields to retain, and passes the
 * supplier and consumer on to the base class.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformDealPlanType extends TransformTypeBase {

	public static final String DIRNAME = "DealPlanType";

	public static final String CONFIGURATION_FIELD = "configuration";

	public static final List<String> FIELDS_DPT = ImmutableList.of(
			CONFIGURATION_FIELD,
			"headerFormulaName",
			"label",
			"uniqueName",
			"userGroupEdit",
			"userGroupViewDetails",
			"workflowFormulaName");

	/**
	 * The descriptor keys on uniqueName alone, marks preferences as possible and lets a run ignore
	 * user groups.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("uniqueName", true)
			.setCanHavePreferences(true)
			.setCanIgnoreUserGroup(true)
			.build();

	public TransformDealPlanType(final BasicSupplier supplier, final BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}

	/**
	 * This list is returned as is, and CONFIGURATION_FIELD is one of its seven entries.
	 */
	@Override
	protected List<String> getRetainedFields() {
		return FIELDS_DPT;
	}

}
