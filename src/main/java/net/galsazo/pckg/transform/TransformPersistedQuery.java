/*
 * Configures the shared TransformTypeBase pipeline for persisted queries, following the same shape
 * as the portlet transform. The overrides hand the base class a descriptor keyed on uniqueName,
 * the retained fields, and nodeId as the one field to remove.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPersistedQuery extends TransformTypeBase {
    public static final String DIRNAME = "PersistedQuery";

    /**
     * Retained fields; metaDto and queryDto carry the query content next to the uniqueName, folder
     * and translation fields.
     */
    public final static List<String> FIELDS_QUERY = ImmutableList.of(
            "metaDto",
            "queryDto",
            "uniqueName",
            "folder",
            "metaDescription",
            "labelTranslations"
    );

    /**
     * Removal list given to the base class through getRemoveFields.
     */
    private final static List<String> FIELDS_QUERY_REMOVE = ImmutableList.of("nodeId");

    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanHavePreferences(true).build();

    public TransformPersistedQuery(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_QUERY;
    }

    @Override
    protected List<String> getRemoveFields() {
        return FIELDS_QUERY_REMOVE;
    }
}
