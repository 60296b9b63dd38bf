/*
 * Copies price optimizer model items from a supplier to a consumer and cleans each item on the
 * way. transform asks the supplier for the items of the current descriptor and runs each through
 * the chain built by normalizeItemFunction. It then hands the result to the consumer and reports
 * it to the context under its uniqueName. Both the supplier and the consumer are closed
 * afterwards, whether or not a step fails. Subclasses can replace the descriptor and the retained
 * field list through the two protected getters.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Transformation of Price Optimizer Models.
 */
public class TransformPriceOptimizerModel implements Transformation
{

    /**
     * Directory name passed to the descriptor builder; the descriptor keys items by uniqueName
     * alone.
     */
    public static final String DIRNAME = "PriceOptimizerModel";
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME) //
            .addBusinessKeyElement("uniqueName", true) //
            .build();

    public static final List<String> FIELDS_POModel = Arrays.asList(
            "uniqueName", "label", "isPlasma", "reload", "modelTypeUN", "hasSubModels",
            "type", "calculationConfig", "locked", "view", "auxiliary", "targetDate");

    /**
     * These fields are removed before RetainFields runs, so a removed field cannot reappear even
     * if a subclass's retained list names it.
     */
    private static final List<String> FIELDS_POModel_Ignore = Arrays.asList(
            "sourceName", "messages", "dbTable", "fields", "dbKey", "dbView", "lastUpdateByName", "keyFields", "status",
            "dataModelSourceName", "rootModelSourceName", "numberOfItems", "calcItemsLookupTableId",
            "paramsLookupTableId", "lastDataModificationDate", "itemClass", "calculationResults", "inputs",
            "itemListFilterField", "itemAttributeMetaClass", "calcItemsLookupTableName", "paramsLookupTableName",
            "config", "isSelected", "inputs", "deployed", "valid", "modelType", "legacyCalcItemsLookupTableName",
            "legacyParamsLookupTableName", "isSimpleModel", "isDataModel", "isQueryDefined", "hasRowLevelAnalysis",
            "columnar", "loadableFields", "fieldNames", "keyFieldNames", "warnings", "queryable", "warnFieldCount",
            "maxFieldCount");

    /**
     * Builds the key from the uniqueName field only, matching the single key element of
     * DESCRIPTOR.
     */
    public static BusinessKey businessKey(ObjectNode item) {
        return new BusinessKeyBuilder(1) //
                .add(item, "uniqueName") //
                .build();
    }

    private final BasicSupplier supplier;

    private final BasicConsumer consumer;

    public TransformPriceOptimizerModel(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    protected List<String> getRetainedFields() {
        return FIELDS_POModel;
    }

    protected TypeDescriptor getTypeDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            TypeDescriptor typeDescriptor = getTypeDescriptor();
            // Built once per run and reused for every item.
            Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
            Iterable<ObjectNode> data = supplier.getData(ctx, typeDescriptor);
            // A null result from the supplier is treated as no items.
            if (data != null) {
                for (ObjectNode item : data) {
                    item = fTransformation.apply(item);
                    consumer.acceptData(filter, typeDescriptor, ctx, item);
                    // A missing uniqueName is reported as an empty string, because path returns a
                    // missing node whose text is empty.
                    ctx.itemProcessed(item.path("uniqueName").asText(), item);
                }
            }
        } finally {
            // Closing in finally releases both ends even when the supplier or the consumer throws
            // in the middle of the loop.
            supplier.close();
            consumer.close();
        }
    }

    /**
     * The order of steps matters: system fields, nulls and the ignore list are stripped first,
     * then RetainFields trims the item to getRetainedFields(), so a subclass override changes the
     * final shape.
     */
    private Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
        return RemoveFields.COMMON_SYSTEM //
                .andThen(IgnoreNullValues.INSTANCE) //
                .andThen(new RemoveFields(FIELDS_POModel_Ignore)) //
                .andThen(new RetainFields(ctx, getRetainedFields()));
    }

}
