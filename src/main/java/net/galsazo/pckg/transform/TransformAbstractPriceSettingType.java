/*
 * Abstract base for price-setting type transformations that contributes only a fixed whitelist of
 * field names through getRetainedFields. All other processing is left to TransformTypeBase and to
 * concrete subclasses.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;

/**
 * Filtering of unsupported fields
 */
public abstract class TransformAbstractPriceSettingType extends TransformTypeBase {
    public static final String SUPPORTED_VERSION = "14.0";

    /**
     * The list is immutable, so neither callers of getRetainedFields nor subclasses sharing this
     * constant can modify it.
     */
    public static final List<String> FIELDS = ImmutableList.of(
            "buttonsConfiguration",
            "calculationFormulaName",
            "contextualActions",
            "customActionLogics",
            "dimensionType",
            "headerFormulaName",
            "label",
            "matrixFormulaElementName",
            "matrixFormulaName",
            "targetDate",
            "typeConfiguration",
            "uniqueName",
            "userGroupEdit",
            "userGroupViewDetails",
            "userGroupCanUseType"
    );

    public TransformAbstractPriceSettingType(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS;
    }
}
