/*
 * Configures the shared TransformTypeBase pipeline for module category records. The base class
 * receives this type's descriptor, keyed on uniqueName, and its retained-field list through the
 * two overrides. The constructor only forwards the supplier and consumer.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformModuleCategory extends TransformTypeBase {

    public static final String DIRNAME = "ModuleCategory";

    /**
     * Single-element business key on uniqueName; the type may ignore user groups and may have
     * preferences.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanIgnoreUserGroup(true)
            .setCanHavePreferences(true)
            .build();

    /**
     * Retained fields for this type; the list includes module, path and objectsTypeCode along with
     * the user-group element lists.
     */
    public final static List<String> FIELDS_MCA = ImmutableList.of(
            "uniqueName",
            "label",
            "module",
            "path",
            "objectsTypeCode",
            "elementsUserGroupEdit",
            "elementsUserGroupViewDetails",
            "elementsUserGroupManage",
            "translations"
    );

    public TransformModuleCategory(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_MCA;
    }

}
