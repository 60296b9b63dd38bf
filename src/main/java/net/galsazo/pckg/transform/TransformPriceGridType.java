/*
 * Reuses the TransformAbstractPriceSettingType behaviour for price grid types; the only thing this
 * class adds is its own descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPriceGridType extends TransformAbstractPriceSettingType {

    public static final String DIRNAME = "PriceGridType";

    /**
     * Keyed on uniqueName and flagged as able to ignore user groups; unlike the price grid itself,
     * no preferences flag is set.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanIgnoreUserGroup(true).build();

    public TransformPriceGridType(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }
}
