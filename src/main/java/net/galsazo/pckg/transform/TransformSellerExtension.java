/*
 * Describes the SellerExtension type for the extension pipeline in TransformExtension. Items are
 * keyed by uniqueName and carry the same preference and user-group flags that TransformSeller sets
 * on its own descriptor.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformSellerExtension extends TransformExtension
{
	public static final String DIRNAME = "SellerExtension";

	public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanHavePreferences(true)
            .setCanIgnoreUserGroup(true)
            .build();

    public TransformSellerExtension(BasicSupplier supplier, BasicConsumer consumer)
    {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor()
    {
        return DESCRIPTOR;
    }
}
