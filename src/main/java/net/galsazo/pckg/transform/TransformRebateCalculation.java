/*
 * Configures TransformTypeBase for rebate calculations. It retains the fields listed in
 * FIELDS_RRSC and names "rebateRecordSetId" and "valid" for removal. Items are keyed by their own
 * label together with their rebate record set label.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformRebateCalculation extends TransformTypeBase {

	public static final String DIRNAME = "RebateCalculation";
	public static final String ITEM_FILENAME = "calculation.json";

	/**
	 * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries, though set
	 * would still change one.
	 */
	public static final List<String> FIELDS_RRSC = Arrays.asList(
			"calculationConfig",
			"calculationDate",
			"calculationMessages",
			"calculationStartDate",
			"incCalculationDate",
			"incremental",
			"isDefault",
			"label",
			"rebateRecordSetLabel",
			"shouldSubmit",
			"status",
			"schedules",
			"dtoFilter",
			"persistCalcResults"
	);

	/**
	 * Because the key has two parts, two calculations labelled "Q1" in different record sets
	 * produce distinct keys.
	 */
	public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
			.addBusinessKeyElement("label", true)
			.addBusinessKeyElement("rebateRecordSetLabel", true)
			.build();

	public static BusinessKey businessKey(ObjectNode item) {
		return DESCRIPTOR.businessKey(item);
	}

	public TransformRebateCalculation(BasicSupplier supplier, BasicConsumer consumer) {
		super(supplier, consumer);
	}

	@Override
	protected TypeDescriptor getTypeDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	protected List<String> getRetainedFields() {
		return FIELDS_RRSC;
	}

	@Override
	protected List<String> getRemoveFields() {
		// A new immutable list is built on every call.
		return ImmutableList.of("rebateRecordSetId", "valid");
	}
}
