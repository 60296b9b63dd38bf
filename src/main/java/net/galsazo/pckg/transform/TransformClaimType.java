/*
 * Gives TransformTypeBase the settings for claim types: a descriptor keyed on uniqueName alone and
 * the field list returned by getRetainedFields.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformClaimType extends TransformTypeBase {

    public static final String DIRNAME = "ClaimType";

    public TransformClaimType(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    /**
     * An ImmutableList, so callers of getRetainedFields cannot change it; any attempt to add or
     * remove throws UnsupportedOperationException.
     */
    public static final List<String> FIELDS_CLT = ImmutableList.of(
            "allocationFormulaName",
            "configuration",
            "formulaName",
            "label",
            "sheetName",
            "uniqueName",
            "validationStateElementName"
    );

    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .build();

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_CLT;
    }

}
