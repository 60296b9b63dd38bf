/*
 * Reuses the TransformEntityAttribute behaviour for payout record attributes and only substitutes
 * this type's descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPayoutRecordAttribute extends TransformEntityAttribute {

    public static final String DIRNAME = "PayoutRecordAttribute";

    /**
     * Plain descriptor with no business key elements, unlike the uniqueName-keyed types.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .setIsPlain(true).build();

    public TransformPayoutRecordAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

}
