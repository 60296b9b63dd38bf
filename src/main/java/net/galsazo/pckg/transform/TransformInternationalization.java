/*
 * Describes localisation data keyed by locale language, keeps only the language and its data, and
 * reports each item under its language.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.List;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformInternationalization extends TransformTypeBase {

    public static final String DIRNAME = "Internationalization";

    public static final String LOCALE_LANGUAGE = "localeLanguage";
    public static final String LOCALE_DATA = "localeData";
    public static final String KEY = "key";
    public static final String OVERRIDDEN_VALUE = "overriddenValue";

    /**
     * Each item is identified by its localeLanguage value alone.
     */
    public final static TypeDescriptor DESCRIPTOR = TypeDescriptor.builder("Internationalization")
            .addBusinessKeyElement(LOCALE_LANGUAGE, true)
            .build();

    /**
     * Only these two fields are kept; the KEY and OVERRIDDEN_VALUE constants name fields that are
     * not in this list.
     */
    public static final List<String> FIELDS_I18N = ImmutableList.of(LOCALE_LANGUAGE, LOCALE_DATA);

    public TransformInternationalization(BasicSupplier supplier, BasicConsumer consumer) {
        super(supplier, consumer);
    }

    @Override
    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected List<String> getRetainedFields() {
        return FIELDS_I18N;
    }

    /**
     * An item without localeLanguage is reported under the empty string.
     */
    @Override
    protected void itemProcessed(ProcessingContext ctx, ObjectNode item) {
        ctx.itemProcessed(item.path(LOCALE_LANGUAGE).asText(), item);
    }
}
