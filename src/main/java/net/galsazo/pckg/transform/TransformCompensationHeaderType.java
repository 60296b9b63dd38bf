/*
 * Gives TransformTypeBase the settings for compensation header types: a descriptor keyed on
 * uniqueName alone, a retained-field list built when the class loads, and two fields to remove.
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

public class TransformCompensationHeaderType extends TransformTypeBase {

    public static final String DIRNAME = "CompensationHeaderType";
    /**
     * Set in the static block: ten type-specific names followed by
     * AttributeUtils.getCommonAttributes(), copied into an ImmutableList. copyOf throws
     * NullPointerException if any element is null, which would fail class initialization.
     */
    public static final List<String> FIELDS_COHT;

    static {
        List<String> fields = new ArrayList<>(Arrays.asList(
                "configuration",
                "headerFormulaName",
                "label",
                "scRecordWorkflowFormulaName",
                "scTypeFilterFormulaName",
                "uniqueName",
                "userGroupEdit",
                "userGroupViewDetails",
                "workflowFormulaName",
                "creationWorkflowFormulaName"
        ));
        fields.addAll(AttributeUtils.getCommonAttributes());
        FIELDS_COHT = ImmutableList.copyOf(fields);
    }

    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanIgnoreUserGroup(true)
            .setCanHavePreferences(true)
            .build();

    public TransformCompensationHeaderType(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_COHT;
    }

    /**
     * A new list is built on each call; neither name appears in FIELDS_COHT.
     */
    @Override
    protected List<String> getRemoveFields() {
        return ImmutableList.of("editNotAllowedMsg", "defaultTypeDeleteNotAllowedMsg");
    }

}
