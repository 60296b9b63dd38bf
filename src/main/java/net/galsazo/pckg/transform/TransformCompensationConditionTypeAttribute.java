/*
 * Supplies TransformEntityAttribute with the descriptor for compensation condition type
 * attributes, a plain descriptor with no business key elements; returning it is the only behaviour
 * defined here.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCompensationConditionTypeAttribute extends TransformEntityAttribute {

    public static final String DIRNAME = "CompensationConditionTypeAttribute";
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .setIsPlain(true)
            .build();

    public TransformCompensationConditionTypeAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

}
