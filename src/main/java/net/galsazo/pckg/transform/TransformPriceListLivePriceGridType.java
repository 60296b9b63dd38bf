/*
 * Configures the shared TransformTypeBase pipeline for this grid type. Through its overrides it
 * supplies a descriptor keyed on uniqueName, a retained-field list, and warnings as the one field
 * to remove. The public field-name constants let other code refer to the preferences, targetType
 * and contextualActions entries by name.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPriceListLivePriceGridType extends TransformTypeBase {

    public static final String DIRNAME = "PriceListLivePriceGridType";

    /**
     * Also part of the retained list, so code that uses this constant and the list refers to the
     * same field name.
     */
    public static final String PREFERENCES_FIELD_NAME = "preferences";
    public static final String TARGET_TYPE_FIELD_NAME = "targetType";
    public static final String CONTEXTUAL_ACTIONS_FIELD_NAME = "contextualActions";

    // Fields copied to the package
    public static final List<String> FIELDS_PLPGTT = ImmutableList.of(
            "headerFormulaName", "label", "targetType", "uniqueName", "userGroupEdit", "userGroupViewDetails", "customActionLogics"
            ,"calculationFormulaName", "matrixFormulaElementName", "matrixFormulaName"
            , PREFERENCES_FIELD_NAME, CONTEXTUAL_ACTIONS_FIELD_NAME
    );

    /**
     * Removal list given to the base class through getRemoveFields.
     */
    private final static List<String> FIELDS_PLPGTT_IGNORE = ImmutableList.of("warnings");

    /**
     * Keyed on uniqueName; the type may have preferences and may ignore user groups.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true).setCanHavePreferences(true).setCanIgnoreUserGroup(true).build();

    public TransformPriceListLivePriceGridType(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_PLPGTT;
    }

    @Override
    protected List<String> getRemoveFields() {
        return FIELDS_PLPGTT_IGNORE;
    }

}
