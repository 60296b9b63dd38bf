/*
 * Reuses the TransformAbstractPriceSettingType behaviour for price list types; like the price grid
 * type, it only provides its own descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPriceListType extends TransformAbstractPriceSettingType {

    public static final String DIRNAME = "PriceListType";

    /**
     * Single-element key on uniqueName, with the ignore-user-group flag and no preferences flag.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanIgnoreUserGroup(true).build();

    public TransformPriceListType(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }
}
