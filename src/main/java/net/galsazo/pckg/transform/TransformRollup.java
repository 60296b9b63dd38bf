/*
 * Describes the Rollup item type for the shared pipeline in TransformTypeBase. Items are keyed by
 * their "label" field. Each item loses the "warnings" field and is then cut down to the five
 * fields in FIELDS_ROLLUP before it reaches the consumer. The base class calls the three
 * overridden getters when it builds the normalization chain for a run.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformRollup extends TransformTypeBase
{
    public static final String FIELD_uniqueName = "label";
    public static final String DIRNAME = "Rollup";

	public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement(FIELD_uniqueName, true)
			.build();

	public static final String QUERY_DTO = "queryDto";
	public static final List<String> FIELDS_ROLLUP = ImmutableList.of(
			FIELD_uniqueName, 
			"isPlasma", 
			"ownerAndLabel", 
			QUERY_DTO, 
			"visibility");

	private static final List<String>FIELDS_ROLLUP_IGNORE = ImmutableList.of("warnings");
	
	/**
	 * Builds a one-element key from the label field, matching the single key element declared in
	 * DESCRIPTOR. It hides the static method of the same name in the base class, which keys on
	 * uniqueName.
	 */
	public static BusinessKey businessKey(ObjectNode item)
	{
		return new BusinessKeyBuilder(1).add(item,FIELD_uniqueName).build();
	}

    public TransformRollup(BasicSupplier supplier, BasicConsumer consumer)
    {
        super(supplier, consumer);
    }

    @Override protected List<String> getRetainedFields()
    {
        return FIELDS_ROLLUP;
    }
    @Override protected List<String> getRemoveFields()
    {
        return FIELDS_ROLLUP_IGNORE;
    }

	@Override
	protected TypeDescriptor getTypeDescriptor()
	{
		return DESCRIPTOR;
	}
	
}
