/*
 * Transformation for action item types keyed by uniqueName, built on TransformTypeBase. It
 * supplies its own descriptor and a six-field whitelist that keeps userGroupEdit and
 * userGroupViewDetails alongside uniqueName, label, formulaName and configuration.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * User groups are copied over.
 */
public class TransformActionItemType extends TransformTypeBase {
    public static final String DIRNAME = "ActionItemType";
    /**
     * uniqueName is the only business-key element. The boolean passed with it and the
     * setCanIgnoreUserGroup flag are recorded on the descriptor for TypeDescriptor to act on.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanIgnoreUserGroup(true)
            .build();

    public static final List<String> FIELDS_AIT = ImmutableList.of(
            "uniqueName",
            "label",
            "formulaName",
            "userGroupEdit",
            "userGroupViewDetails",
            "configuration"
    );

    public TransformActionItemType(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_AIT;
    }
}
