/*
 * Configures the shared TransformTypeBase pipeline for model class records. The constructor passes
 * the supplier and consumer up unchanged, and the two overrides give the base class this type's
 * static descriptor and its list of retained fields.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformModelClass extends TransformTypeBase {

    public static final String DIRNAME = "ModelClass";

    /**
     * Field names returned by getRetainedFields; besides the identity and label fields, this
     * includes the three user-group element lists and the translations.
     */
    public final static List<String> FIELDS_MC = ImmutableList.of(
            "uniqueName",
            "label",
            "definition",
            "workflowFormulaName",
            "moduleCategoryUN",
            "elementsUserGroupEdit",
            "elementsUserGroupViewDetails",
            "elementsUserGroupManage",
            "labelTranslations",
            "hideFromNewModelDialog"
    );
    /**
     * Business key has one element, uniqueName; the type is also flagged as able to ignore user
     * groups and to have preferences.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanIgnoreUserGroup(true)
            .setCanHavePreferences(true).build();

    public TransformModelClass(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_MC;
    }

}
