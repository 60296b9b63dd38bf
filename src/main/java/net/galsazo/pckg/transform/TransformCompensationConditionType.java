/*
 * Gives TransformTypeBase the settings for compensation condition types: a descriptor keyed on
 * uniqueName and label, and a retained-field list built once when the class loads. businessKey
 * builds keys through that descriptor.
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

public class TransformCompensationConditionType extends TransformTypeBase {

    public static final String DIRNAME = "CompensationConditionType";
    /**
     * Set in the static block below: six type-specific names followed by
     * AttributeUtils.getCommonAttributes(), in that order. ImmutableList.copyOf copies the working
     * list, so later changes to it do not reach this field, and it throws NullPointerException if
     * any common attribute is null.
     */
    public static final List<String> FIELDS_COCT;

    static {
        List<String> fields = new ArrayList<>(Arrays.asList(
                "formulaName",
                "label",
                "uniqueName",
                "userGroupEdit",
                "userGroupViewDetails",
                "waterfallElement"
        ));
        fields.addAll(AttributeUtils.getCommonAttributes());
        FIELDS_COCT = ImmutableList.copyOf(fields);
    }

    /**
     * uniqueName is added with true and label with false; both form the business key, in that
     * order.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .addBusinessKeyElement("label", false)
            .setCanHavePreferences(true)
            .setCanIgnoreUserGroup(true)
            .build();

    public static BusinessKey businessKey(ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    public TransformCompensationConditionType(BasicSupplier supplier, BasicConsumer consumer) { super(supplier, consumer); }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_COCT;
    }

}
