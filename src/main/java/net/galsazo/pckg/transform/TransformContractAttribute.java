/*
 * Supplies TransformEntityAttribute with the descriptor for contract attributes, a plain
 * descriptor with no business key elements that also has preferences enabled.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformContractAttribute extends TransformEntityAttribute {

    public static final String DIRNAME = "ContractAttribute";
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .setCanHavePreferences(true)
            .setIsPlain(true)
            .build();

    public TransformContractAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

}
