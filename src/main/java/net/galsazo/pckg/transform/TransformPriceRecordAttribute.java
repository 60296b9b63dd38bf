/*
 * Exports price record attribute items through the inherited TransformEntityAttribute flow; only
 * the type descriptor differs.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Transformation of PriceRecordAttribute items.
 */
public class TransformPriceRecordAttribute extends TransformEntityAttribute
{
    public static final String DIRNAME = "PriceRecordAttribute";
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME) //
            .setCanHavePreferences(true) //
            .setIsPlain(true)
            .build();

    public TransformPriceRecordAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    /**
     * Returning this descriptor makes the inherited transform use the PriceRecordAttribute name
     * and flags.
     */
    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }
}
