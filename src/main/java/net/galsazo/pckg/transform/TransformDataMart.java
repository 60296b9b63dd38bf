/*
 * Reads data marts from a supplier, normalizes each one with the inherited base normalization and
 * passes it to a consumer, then records it in the context under its uniqueName. The base
 * normalization gets the list of fields to keep, which is built once in a static initializer and
 * exposed through getFields, the base ignore list, and an extra step of
 * removeIgnoredPropertiesFromField followed by IgnoreNullValues. The supplier and consumer are
 * closed in a finally block.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformDataMart extends TransformDataCollectionBase {

    private final BasicSupplier supplier;

    private final BasicConsumer consumer;

    public static final String DIRNAME = "DataMart";

    public static final String FILENAME_item = "datamart.json";

    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .setCanHavePreferences(true)
            .build();

    /**
     * This is assigned only in the static initializer below, as an ImmutableList copy, so callers
     * of getFields cannot change it.
     */
    private static final List<String> FIELDS_DataMart;

    public static List<String> getFields() {
        return FIELDS_DataMart;
    }

    /**
     * Arrays.asList gives a fixed-size list, so elements cannot be added or removed.
     */
    private static final List<String> FIELDS_DataMart_IgnoreBase = Arrays.asList(
            "uomRateFields",
            "ccyRateFields",
            "sources",
            "sourceName",
            "typeCode",
            "messages",
            "dbTable",
            "dbKey",
            "dbView",
            "lastUpdateByName",
            "allowPASearch",
            "rowCount",
            "calculationMessages",
            "lastDataModificationDate",
            "calculationStartDate",
            "calculationDate",
            "localFields",
            "loadableFields",
            "fieldNames",
            "keyFieldNames",
            "keyFields",
            "warnings",
            "sourceless",
            "reportingCcys",
            "isoCurrencies",
            "reload",
            "columnStore",
            "queryable",
            "deployed",
            "warnFieldCount",
            "maxFieldCount",
            "refreshed",
            "published"
    );

    static {
        // The fields are first gathered in a mutable list and then frozen by the copy below.
        final List<String> fields = new ArrayList<>(Arrays.asList(
                "normalization",
                "baseCcyCode",
                "baseUomCode",
                "reservedWords",
                "source",
                "valid",
                "auxiliary",
                "locked",
                "view",
                "fields",
                "formulaName",
                "query",
                "type",
                "uniqueName",
                "label",
                "isPlasma",
                "status",
                "columnar",
                "metaDescription"));

        FIELDS_DataMart = ImmutableList.copyOf(fields);
    }

    public TransformDataMart(final BasicSupplier supplier, final BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    public static BusinessKey businessKey(final ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    /**
     * The partition is passed to the base normalization unchanged. The extra step runs
     * removeIgnoredPropertiesFromField before IgnoreNullValues.
     */
    public static Function<ObjectNode, ObjectNode> normalizeItemFunction(final ProcessingContext ctx, final String partition) {
        return normalizeItemFunction(ctx,
                getFields(),
                FIELDS_DataMart_IgnoreBase,
                removeIgnoredPropertiesFromField().andThen(IgnoreNullValues.INSTANCE),
                partition
        );
    }

    @Override
    public void transform(final ProcessingContext ctx, final FilterDto filter) {
        try {
            final Iterable<ObjectNode> data = this.supplier.getData(ctx, DESCRIPTOR);
            // A null partition is passed for a data mart run.
            final Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx, null);

            if (data != null) {
                for (ObjectNode item : data) {
                    item = fTransformation.apply(item);
                    this.consumer.acceptData(filter, DESCRIPTOR, ctx, item);
                    // A missing uniqueName is recorded as an empty string.
                    ctx.itemProcessed(item.path("uniqueName").asText(), item);
                }
            }
        } finally {
            this.supplier.close();
            this.consumer.close();
        }
    }

}
