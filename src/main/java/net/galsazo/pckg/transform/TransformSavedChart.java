/*
 * Describes the SavedChart item type for the shared pipeline. Items are keyed by uniqueName and
 * reduced to the fields in FIELDS_SC. FIELDS_REST_SC is built alongside it but is not read in this
 * class.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformSavedChart extends TransformTypeBase
{
	public static final String DIRNAME = "SavedChart";
    public static final List<String> FIELDS_SC;
    public static final List<String> FIELDS_REST_SC;
    static 
    { 
        List<String> val = new ArrayList<>(Arrays.asList("label", "uniqueName", "chartDefinition", "chartType","visibility", "createdByName", "description", "externalChartDefinition","folder"));
		// FIELDS_SC is frozen before the local list changes, so it keeps folder. FIELDS_REST_SC
		// then holds the same fields, with folder removed and nodeId appended at the end.
		FIELDS_SC = ImmutableList.copyOf(val);
		val.remove("folder");
		val.add("nodeId");
        FIELDS_REST_SC = ImmutableList.copyOf(val);
    }
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor
            .builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .build();
    
    public TransformSavedChart(BasicSupplier supplier, BasicConsumer consumer)
    {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields()
    {
        return FIELDS_SC;
    }
}
