/*
 * Entity-attribute transformation for the ActionItemAttribute directory. It reuses all of
 * TransformEntityAttribute's processing and only supplies its own type descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformActionItemAttribute extends TransformEntityAttribute {
    public static final String DIRNAME = "ActionItemAttribute";
    /**
     * The descriptor is marked plain and declares no business-key elements, unlike the keyed
     * descriptors built elsewhere in this package.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .setIsPlain(true).build();

    public TransformActionItemAttribute(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }
}
