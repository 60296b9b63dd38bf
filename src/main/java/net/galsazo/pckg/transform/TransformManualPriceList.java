/*
 * Describes manual price lists with a composite business key, the fields to keep, and descriptor
 * flags for preferences and user-group handling; all processing comes from the inherited flow.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformManualPriceList extends TransformTypeBase {

    public static final String DIRNAME =  "ManualPriceList";
    public static final String FILENAME = "mpl.json";
    public static final String ATTRIBUTE_META = "attributeMeta";

    /**
     * Includes the nested attributeMeta field so that attribute definitions travel with the price
     * list.
     */
    public static final List<String> FIELDS_MPL = ImmutableList.of("uniqueName", "label", "status", "validAfter",
        "simulationSet", "userGroupEdit", "userGroupViewDetails",
        "targetDate", "expiryDate", "integrationStatus",
        "linkedCFS", "linkedCFStypedId", ATTRIBUTE_META);

    /**
     * The key combines uniqueName, validAfter and simulationSet; the third element is added with
     * false, unlike the other two.
     */
    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder("ManualPriceList")
        .addBusinessKeyElement("uniqueName", true)
        .addBusinessKeyElement("validAfter", true)
        .addBusinessKeyElement("simulationSet", false)
        .setCanHavePreferences(true)
        .setCanIgnoreUserGroup(true)
        .build();

    public TransformManualPriceList(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_MPL;
    }

}
