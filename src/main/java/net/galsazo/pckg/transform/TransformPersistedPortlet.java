/*
 * Configures the shared TransformTypeBase pipeline for persisted portlets. Through its overrides
 * it supplies a descriptor keyed on uniqueName, a list of fields to retain, and a separate list of
 * fields to remove.
 */
package net.galsazo.pckg.transform;

import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformPersistedPortlet extends TransformTypeBase {

    public static final String DIRNAME = "PersistedPortlet";

    /**
     * Retained fields; jsonDefinition and the query name are kept along with the identity, folder
     * and translation fields.
     */
    public final static List<String> FIELDS_PORT = ImmutableList.of(
            "queryName",
            "type",
            "subtype",
            "jsonDefinition",
            "visibility",
            "uniqueName",
            "preview",
            "folder",
            "metaDescription",
            "labelTranslations"
    );

    /**
     * Only nodeId is listed for removal; the same list appears in the persisted query transform.
     */
    private final static List<String> FIELDS_PORT_REMOVE = ImmutableList.of("nodeId");

    /**
     * Keyed on uniqueName and allowed to have preferences; unlike model classes, the type is not
     * flagged as able to ignore user groups.
     */
    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanHavePreferences(true).build();

    public TransformPersistedPortlet(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_PORT;
    }

    @Override
    protected List<String> getRemoveFields() {
        return FIELDS_PORT_REMOVE;
    }

}
