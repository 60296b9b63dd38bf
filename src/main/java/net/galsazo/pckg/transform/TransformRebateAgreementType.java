/*
 * Configures TransformTypeBase for rebate agreement types. Items are keyed by uniqueName, a list
 * of fields is retained, and three message and target fields are named for removal. A static
 * businessKey helper lets other code compute the same key from a raw item.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.AttributeUtils;

public class TransformRebateAgreementType extends TransformTypeBase {

	public static final String DIRNAME = "RebateAgreementType";

	public static final List<String> FIELDS_HRT;

	/**
	 * Fields handed to the base class through getRemoveFields, separate from the retained list.
	 */
	private static final List<String> FIELDS_HRT_IGNORE =
			ImmutableList.of("editNotAllowedMsg", "defaultTypeDeleteNotAllowedMsg", "recordWorkflowFormulaTarget");

	public static final TypeDescriptor DESCRIPTOR;

	static {
		// The retained list is ten type-specific names followed by the common attributes. The
		// descriptor is built in the same block, keyed by uniqueName and able to have preferences
		// and ignore the user group.
		List<String> fields = new ArrayList<>(
				Arrays.asList(
						"uniqueName",
						"configuration",
						"headerFormulaName",
						"rebateTypeFilterFormulaName",
						"recordWorkflowFormulaName",
						"workflowFormulaName",
						"userGroupEdit",
						"userGroupViewDetails",
						"label",
						"creationWorkflowFormulaName")
		);
		fields.addAll(AttributeUtils.getCommonAttributes());
		FIELDS_HRT = ImmutableList.copyOf(fields);
		DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
				.addBusinessKeyElement("uniqueName", true)
				.setCanHavePreferences(true)
				.setCanIgnoreUserGroup(true)
				.build();
	}

	/**
	 * Delegates to DESCRIPTOR, so this key matches the one used during transformation.
	 */
	public static BusinessKey businessKey(ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	public TransformRebateAgreementType(BasicSupplier supplier,
	                                    BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	protected List<String> getRetainedFields() {
		return FIELDS_HRT;
	}

	@Override
	protected List<String> getRemoveFields() {
		return FIELDS_HRT_IGNORE;
	}
}
