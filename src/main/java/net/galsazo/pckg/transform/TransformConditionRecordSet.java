/*
 * Gives TransformTypeBase the settings for condition record sets: a descriptor keyed on uniqueName
 * alone and a fixed list of retained fields.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformConditionRecordSet extends TransformTypeBase {

    public static final String DIRNAME = "ConditionRecordSet";

    /**
     * FIELDS_CRCS refers to this constant, so a change here also changes the retained field name.
     */
    public static final String ATTRIBUTE_META = "attributeMeta";
    public static final String FILENAME = "conditionRecordSet.json";
    public static final List<String> FIELDS_CRCS = ImmutableList.of(
            "uniqueName",
            "label",
            "keySize",
            "userGroupEdit",
            "userGroupViewDetails",
            ATTRIBUTE_META
    );
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanIgnoreUserGroup(true)
            .build();

    public TransformConditionRecordSet(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_CRCS;
    }

}
