/*
 * Gives TransformTypeBase the settings for compensation calculations: a descriptor keyed on label
 * and compensationRecordSetLabel, a list of fields to retain and a list of fields to remove.
 * businessKey builds a key from any node through the same descriptor.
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

public class TransformCompensationCalculation extends TransformTypeBase {

    public static final String DIRNAME = "CompensationCalculation";
    public static final String ITEM_FILENAME = "calculation.json";
    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw, unlike the
     * ImmutableList used for the removed fields.
     */
    public static final List<String> FIELDS_CORSC = Arrays.asList(
            "calculationConfig",
            "calculationDate",
            "calculationMessages",
            "calculationStartDate",
            "calculationType",
            "incCalculationDate",
            "incremental",
            "isDefault",
            "label",
            "compensationRecordSetLabel",
            "shouldSubmit",
            "status",
            "schedules");
    /**
     * Calculations that share a label are told apart by compensationRecordSetLabel, which is also
     * in FIELDS_CORSC.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("label", true)
            .addBusinessKeyElement("compensationRecordSetLabel", true)
            .build();

    public static BusinessKey businessKey(ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    public TransformCompensationCalculation(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_CORSC;
    }

    /**
     * A new ImmutableList is built on every call; neither compensationRecordSetId nor valid
     * appears in FIELDS_CORSC.
     */
    @Override
    protected List<String> getRemoveFields() {
        return ImmutableList.of("compensationRecordSetId", "valid");
    }

}
