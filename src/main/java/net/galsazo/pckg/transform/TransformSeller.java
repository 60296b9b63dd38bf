/*
 * Describes the Seller item type for the shared pipeline. Items are keyed by sellerId, may carry
 * preferences and may ignore user groups. They are reduced to the four seller fields plus the
 * common attribute fields. Each processed item is reported to the context under its sellerId
 * rather than the base default of uniqueName.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.AttributeUtils;

public class TransformSeller  extends TransformTypeBase
{
	public static final String DIRNAME = "Seller";
    public static final List<String> FIELDS_SL;
	static 
	{ 
		List<String> l = new ArrayList<>(Arrays.asList("sellerId", "name", "userGroupEdit", "userGroupViewDetails"));
		// Appends the shared attribute names after the seller-specific ones. The frozen copy taken
		// next is what the pipeline retains.
		l.addAll(AttributeUtils.getCommonAttributes());
		FIELDS_SL = ImmutableList.copyOf(l);
	}
	public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("sellerId", true)
            .setCanHavePreferences(true)
            .setCanIgnoreUserGroup(true)
            .build();
	
	public static BusinessKey businessKey(ObjectNode item)
	{
		return DESCRIPTOR.businessKey(item);
	}

	public TransformSeller(BasicSupplier supplier, BasicConsumer consumer)
	{
		super(supplier, consumer);
	}

	@Override
    protected TypeDescriptor getTypeDescriptor()
    {
        return DESCRIPTOR;
    }
    @Override protected List<String> getRetainedFields()
    {
        return FIELDS_SL;
    }
    
    /**
     * Replaces the base hook, which reports under uniqueName. If sellerId is absent, path gives a
     * missing node whose asText is an empty string, so the item is reported under "".
     */
    @Override protected void itemProcessed(final ProcessingContext ctx, final ObjectNode item)
    {
        ctx.itemProcessed( item.path("sellerId").asText(), item);
    }
}
