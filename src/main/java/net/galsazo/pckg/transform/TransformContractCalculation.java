/*
 * Gives TransformTypeBase the settings for contract calculations: a descriptor keyed on label
 * alone, a list of fields to retain and a removal list holding only valid. businessKey builds a
 * key from any node through the same descriptor.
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

public class TransformContractCalculation extends TransformTypeBase {

    public static final String DIRNAME = "ContractCalculation";
    public static final String ITEM_FILENAME = "calculation.json";
    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw
     * UnsupportedOperationException.
     */
    public static final List<String> FIELDS_CTC = Arrays.asList(
            "calculationConfig",
            "calculationDate",
            "calculationMessages",
            "calculationStartDate",
            "dtoFilter",
            "isDefault",
            "label",
            "shouldSubmit",
            "status",
            "schedules");
    /**
     * label alone forms the key, so two contract calculations with the same label get equal keys.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("label", true)
            .build();

    public static BusinessKey businessKey(ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    public TransformContractCalculation(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_CTC;
    }

    /**
     * A new single-element list is built on each call; valid is not in FIELDS_CTC.
     */
    @Override
    protected List<String> getRemoveFields() {
        return ImmutableList.of("valid");
    }

}
