/*
 * Exports pricing parameters as header records, with optional attribute metadata and data rows,
 * and supplies the column layouts used to read and write them. transform first reads all headers,
 * cleans and filters them, and records source-to-target IDs in a map that it also publishes in the
 * context. Then, for each distinct business key, it saves the header. Unless the run is shallow,
 * it also writes the attribute metadata for MATRIX and JSON types and, if requested, the data
 * rows. The static helpers map a parameter type and its valueType to data and key column names,
 * comparators and CSV headers.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.PricingParameterConsumer;
import net.galsazo.pckg.processing.PricingParameterSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.CollectIdMapping;
import net.galsazo.pckg.processing.element.IgnoreEmptyField;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.ObjectNodeTextComparator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.utils.AttributeUtils;

/**
 * Transformation of Pricing Parameters.
 */
public class TransformPricingParameter implements Transformation
{

    public static final String DIRNAME_BASE = "PricingParameter";
    /**
     * The business key combines uniqueName, validAfter and simulationSet; the boolean given with
     * each element is interpreted by TypeDescriptor.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME_BASE) //
            .addBusinessKeyElement("uniqueName", true) //
            .addBusinessKeyElement("validAfter", true) //
            .addBusinessKeyElement("simulationSet", false) //
            .setIncludeDataOffered(true) //
            .setCanHavePreferences(true).setCanIgnoreUserGroup(true) //
            .build();

    public static final String FILENAME_META = "parameter.json";
    public static final String DIRNAME_MATRIX_META = "matrix";
    public static final String DIRNAME_JSON_META = "json";
    public static final String FILENAME_SIMPLE_DATA = "data_simple.csv";
    public static final String FILENAME_RANGE_DATA = "data_range.csv";
    /**
     * The matrix file names cover one to six key columns, the same count as
     * MATRIX_TABLE_VALUE_TYPES and CSV_HEADER_MATRIX.
     */
    public static final List<String>
            FILENAMES_JSON_DATA = ImmutableList.of("data_json.csv", "data_json2.csv"), // NOSONAR - List is for searching
            FILENAMES_MATRIX_DATA = ImmutableList.of("data_matrix.csv", "data_matrix2key.csv", "data_matrix3key.csv", "data_matrix4key.csv", "data_matrix5key.csv", "data_matrix6key.csv"); // NOSONAR - List is for searching

    public static final String TABLE_TYPE_RANGE = "RANGE";
    public static final String TABLE_TYPE_MATRIX = "MATRIX";

    public static final String TABLE_TYPE_JSON = "JSON";
    /**
     * TABLE_TYPES_ALL repeats these four plus RANGE, MATRIX and JSON; in this class it appears
     * only in error messages.
     */
    public static final List<String> TABLE_TYPES_SIMPLE = ImmutableList.of("SIMPLE", "SIMPLE_INT_KEY", "SIMPLE_REAL_KEY", "SIMPLE_DATE_KEY");
    public static final List<String> TABLE_TYPES_ALL = ImmutableList.of("SIMPLE", "SIMPLE_INT_KEY", "SIMPLE_REAL_KEY", "SIMPLE_DATE_KEY", "RANGE", "MATRIX", "JSON"); // NOSONAR - List is for searching
    public static final List<String> MATRIX_TABLE_VALUE_TYPES = ImmutableList.of("MATRIX", "MATRIX2", "MATRIX3", "MATRIX4", "MATRIX5", "MATRIX6"); // NOSONAR - List is for searching

    public static final String CSV_HEADER_SIMPLE = "name,value";
    public static final String CSV_HEADER_RANGE = "value,lowerBound,upperBound";
    /**
     * Assigned in the static block with six header strings.
     */
    public static final List<String> CSV_HEADER_MATRIX;

    public static final List<String> LIST_NAME_VALUE = ImmutableList.of("name", "value");
    public static final List<String> LIST_RANGE = ImmutableList.of("value", "lowerBound", "upperBound");

    public static final List<String> CSV_HEADER_JSON_KEY_FIELDS = ImmutableList.of("name");
    public static final List<String> CSV_HEADER_JSON2_KEY_FIELDS = ImmutableList.of("key1", "key2");
    private static final String JSON_TABLE_VALUE_TYPE = "JSON";
    private static final String JSON2_TABLE_VALUE_TYPE = "JSON2";
    public static final List<String> JSON_TABLE_VALUE_TYPES = ImmutableList.of(JSON_TABLE_VALUE_TYPE, JSON2_TABLE_VALUE_TYPE);
    private static final List<String> LIST_KEYS_NAME = ImmutableList.of("name");
    public static final List<String> LIST_KEYS_RANGE = ImmutableList.of("lowerBound", "upperBound");

    /**
     * Maps each matrix valueType to its key columns followed by the common attributes; built in
     * the static block.
     */
    public static final Map<String, List<String>> LIST_MATRIX;
    /**
     * Same keys as LIST_MATRIX, but only the key columns.
     */
    private static final Map<String, List<String>> LIST_KEYS_MATRIX;

    /**
     * Both comparators compare rows on the text of the given key columns: name for simple tables,
     * lowerBound and upperBound for ranges. LIST_KEYS_NAME is declared above, so it is already set
     * when this initializer runs.
     */
    public static final Comparator<ObjectNode> COMPARATOR_DATA_SIMPLE = new ObjectNodeTextComparator(LIST_KEYS_NAME),
            COMPARATOR_DATA_RANGE = new ObjectNodeTextComparator(LIST_KEYS_RANGE);
    public static final Map<String, Comparator<ObjectNode>> COMPARATOR_DATA_MATRIX;

    /**
     * Key under which transform publishes the source-to-target ID map in the context's processing
     * map.
     */
    public static final String CTX_KEY_ID_MAPPING = "LT_ID_MAP";

    static {
        // Builds ",attribute1" through ",attribute30"; the range end 31 is exclusive, so exactly
        // 30 attribute columns follow the key columns of every matrix header.
        StringBuilder attrs = new StringBuilder();
        IntStream.range(1, 31).forEach(i -> attrs.append(",attribute").append(i));
        // One header per matrix width, from name alone up to key1 to key6, each followed by the
        // same 30 attribute columns.
        CSV_HEADER_MATRIX = ImmutableList.of(
                "name" + attrs,
                "key1,key2" + attrs,
                "key1,key2,key3" + attrs,
                "key1,key2,key3,key4" + attrs,
                "key1,key2,key3,key4,key5" + attrs,
                "key1,key2,key3,key4,key5,key6" + attrs);

        // Appends the common attribute names after the given key columns and freezes the result as
        // an immutable list.
        Function<List<String>, List<String>> createAttributes = x -> {
            List<String> retVal = new ArrayList<>();
            retVal.addAll(x);
            retVal.addAll(AttributeUtils.getCommonAttributes());            
            return ImmutableList.copyOf(retVal);
        };
        
        // Staging map keyed by each entry of MATRIX_TABLE_VALUE_TYPES; for example, "MATRIX3" maps
        // to key1, key2, key3.
        Map<String, List<String>> matrixKeyMap = new HashMap<>();
        matrixKeyMap.put(MATRIX_TABLE_VALUE_TYPES.get(0), ImmutableList.of("name"));
        matrixKeyMap.put(MATRIX_TABLE_VALUE_TYPES.get(1), ImmutableList.of("key1", "key2"));
        matrixKeyMap.put(MATRIX_TABLE_VALUE_TYPES.get(2), ImmutableList.of("key1", "key2", "key3"));
        matrixKeyMap.put(MATRIX_TABLE_VALUE_TYPES.get(3), ImmutableList.of("key1", "key2", "key3", "key4"));
        matrixKeyMap.put(MATRIX_TABLE_VALUE_TYPES.get(4), ImmutableList.of("key1", "key2", "key3", "key4", "key5"));
        matrixKeyMap.put(MATRIX_TABLE_VALUE_TYPES.get(5), ImmutableList.of("key1", "key2", "key3", "key4", "key5", "key6"));

        LIST_KEYS_MATRIX = ImmutableMap.copyOf(matrixKeyMap);
        // Each value starts with the key columns and ends with the common attributes, so the list
        // for "MATRIX2" begins with key1, key2.
        LIST_MATRIX = ImmutableMap.copyOf(matrixKeyMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> createAttributes.apply(e.getValue()))));
        // Each matrix comparator compares rows on exactly that valueType's key columns.
        COMPARATOR_DATA_MATRIX = ImmutableMap.copyOf(matrixKeyMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> new ObjectNodeTextComparator(e.getValue()))));
    }

    /**
     * Top-level fields of a pricing parameter which are retained.
     */
    private static final List<String> FIELDS_LT = Arrays.asList("folder", "formatType", "hideWarnings", "label", "simulationSet", "status", "type", "uniqueName", "userGroupEdit", "userGroupViewDetails", "validAfter", "valueType", "owner", "isPlasma");
    /**
     * "name" is removed after prepareLookupTable and before RetainFields in the header pipeline.
     */
    private static final List<String> FIELDS_LT_IGNORE = Collections.singletonList("name");

    /**
     * Delegates to DESCRIPTOR, so the duplicate check in transform uses the same three-part key.
     */
    public static BusinessKey businessKey(ObjectNode meta) {
        return DESCRIPTOR.businessKey(meta);
    }

    /**
     * Compute top-level fields of a pricing parameter which have been changed in <code>newNode</code>
     * in comparison to <code>oldNode</code>. The field 'folder' is ignored and 'nodeId' is compared in addition.
     */
    public static ObjectNode changedLTFields(ObjectNode oldNode, ObjectNode newNode) {
        // Copied into an ArrayList because FIELDS_LT comes from Arrays.asList, whose fixed size
        // would make remove and add throw; the copy also leaves the shared constant unchanged.
        List<String> fieldsToCompare = new ArrayList<>(FIELDS_LT);
        fieldsToCompare.remove("folder");
        fieldsToCompare.add("nodeId");
        return TransformEntityAttribute.changedFields(oldNode, newNode, fieldsToCompare);
    }

    /**
     * Compute text values of given fields which have been changed in <code>newNode</code>
     * in comparison to <code>oldNode</code>.
     */
    public static ObjectNode changedFieldsAsText(ObjectNode oldNode, ObjectNode newNode, List<String> fields) {
        // Starts with an empty node from newNode's factory and adds only the fields that differ,
        // so an empty result means nothing changed.
        ObjectNode retVal = newNode.objectNode();
        for (String field : fields) {
            // Missing and null fields both read as the empty string, and values are compared as
            // text. For example, old {"a":"1"} and new {"a":1} count as equal, while new {"a":"2"}
            // puts a="2" in the result.
            String oldValue = oldNode.path(field).asText("");
            String newValue = newNode.path(field).asText("");
            if (!oldValue.equals(newValue)) {
                retVal.put(field, newValue);
            }
        }
        return retVal;
    }


    /**
     * Return the names of all data columns, including the key columns, of a pricing parameter.
     */
    public static List<String> getDataFields(String type, ObjectNode meta, List<ObjectNode> data) {
        // A null type is rejected at once; every unrecognised type also ends in an
        // IllegalArgumentException rather than an empty list.
        if (type == null) {
            throw new IllegalArgumentException("Unable to process pricing parameter, no 'type' defined!");
        }

        List<String> listFields;
        // Simple and range types use fixed lists, and neither meta nor data is read for them.
        if (TABLE_TYPES_SIMPLE.contains(type)) {
            listFields = LIST_NAME_VALUE;

        } else if (TABLE_TYPE_RANGE.equals(type)) {
            listFields = LIST_RANGE;

        } else if (TABLE_TYPE_MATRIX.equals(type)) {
            // For MATRIX the columns depend on valueType: "MATRIX4" gives key1 to key4 followed by
            // the common attributes. An unknown valueType yields null from the map and is reported
            // below.
            type = meta.path("valueType").asText(null);
            if (type == null) {
                throw new IllegalArgumentException("Unable to process pricing parameter, no 'valueType' defined for " + TABLE_TYPE_MATRIX + "!");
            }
            listFields = LIST_MATRIX.get(type);
            if (listFields == null) {
                throw new IllegalArgumentException("Unable to process pricing parameter, valueType must be one of " + MATRIX_TABLE_VALUE_TYPES + ", but found '" + type + "'!");
            }

        } else if (TABLE_TYPE_JSON.equals(type)) {
            type = meta.path("valueType").asText(null);
            if (type == null) {
                throw new IllegalArgumentException("Unable to process pricing parameter, no 'valueType' defined for " + TABLE_TYPE_JSON + "!");
            }
            // JSON columns are the key fields plus the extension attributes found in data, so this
            // is the only branch that reads data.
            return getJsonTypeHeader(type, data);

        } else {
            throw new IllegalArgumentException("Unable to process pricing parameter, 'type' must be one of " + TABLE_TYPES_ALL + ", but found '" + type + "'!");
        }
        return listFields;
    }

    /**
     * Return the names of all key columns of a pricing parameter.
     */
    public static List<String> getDataKeyFields(String type, ObjectNode meta) {
        // Uses the same type dispatch and errors as getDataFields, but returns only the key
        // columns.
        if (type == null) {
            throw new IllegalArgumentException("Unable to process pricing parameter, no 'type' defined!");
        }

        List<String> listFields;
        if (TABLE_TYPES_SIMPLE.contains(type)) {
            listFields = LIST_KEYS_NAME;

        } else if (TABLE_TYPE_RANGE.equals(type)) {
            listFields = LIST_KEYS_RANGE;

        } else if (TABLE_TYPE_MATRIX.equals(type)) {
            type = meta.path("valueType").asText(null);
            if (type == null) {
                throw new IllegalArgumentException("Unable to process pricing parameter, no 'valueType' defined for " + TABLE_TYPE_MATRIX + "!");
            }
            listFields = LIST_KEYS_MATRIX.get(type);
            if (listFields == null) {
                throw new IllegalArgumentException("Unable to process pricing parameter, valueType must be one of " + MATRIX_TABLE_VALUE_TYPES + ", but found '" + type + "'!");
            }

        } else if (TABLE_TYPE_JSON.equals(type)) {
            type = meta.path("valueType").asText(null);
            if (type == null) {
                throw new IllegalArgumentException("Unable to process pricing parameter, no 'valueType' defined for " + TABLE_TYPE_JSON + "!");
            }
            // Returns the JSON or JSON2 key fields; any other valueType makes
            // getJsonTableKeyFields throw.
            return getJsonTableKeyFields(type);

        } else {
            throw new IllegalArgumentException("Unable to process pricing parameter, 'type' must be one of " + TABLE_TYPES_ALL + ", but found '" + type + "'!");
        }
        return listFields;
    }

    /**
     * Converts the range bounds to decimal nodes in place and returns the same node.
     */
    public static class RangeValuesTransformation implements Function<ObjectNode, ObjectNode> {

        /**
         * Shared instance; the class holds no state.
         */
        public static RangeValuesTransformation INSTANCE = new RangeValuesTransformation();

        @Override
        public ObjectNode apply(ObjectNode node) {
            for (String s : LIST_KEYS_RANGE) {
                JsonNode val = node.path(s);
                // An absent bound stays absent. A present bound is parsed from its text, so "10.5"
                // becomes decimal 10.5, a JSON null becomes 0, and non-numeric text makes
                // BigDecimal throw NumberFormatException.
                if (!val.isMissingNode()) node.set(s, DecimalNode.valueOf(new BigDecimal(val.asText("0"))));
            }
            return node;
        }
    }

    private final PricingParameterSupplier supplier;

    private final PricingParameterConsumer consumer;

    public TransformPricingParameter(PricingParameterSupplier supplier, PricingParameterConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            Consumer<ObjectNode> saveMeta = meta -> consumer.acceptLookupTable(ctx, meta);
            // Filled by CollectIdMapping while phase1 is built, and read later by the attribute
            // metadata transform.
            Map<String, String> sourceToTargetId = new HashMap<>();
            // source-to-target ID mapping, shared through the processing map
            ctx.processingMap().put(CTX_KEY_ID_MAPPING, sourceToTargetId);

            // toList ends the stream here, so every header has passed CollectIdMapping and the ID
            // map is complete before any metadata is transformed with it. The filter runs before
            // prepareLookupTable, so excluded headers never reach the consumer's prepare step.
            List<ObjectNode> phase1 = StreamSupport.stream(supplier.getLookupTables(ctx).spliterator(), false) //
                    .map(RemoveFields.SYSTEM) //
                    .map(IgnoreNullValues.INSTANCE) //
                    .map(IgnoreEmptyField.folder) //
                    .filter(filter.generateTestFunction(DESCRIPTOR)) //
                    .map(consumer.prepareLookupTable(ctx)) //
                    .map(new RemoveFields(FIELDS_LT_IGNORE)) //
                    .map(new RetainFields(ctx, FIELDS_LT)) //
                    .map(new CollectIdMapping(sourceToTargetId)) //
                    .toList();

            // Built once for the whole run with the ID map that phase1 has just completed.
            Function<List<ObjectNode>, List<ObjectNode>> matrixMetaListTransform = getMatrixMetaTransform(ctx, sourceToTargetId);

            // Acts as a set of business keys already handled; the stored value is only a
            // placeholder.
            HashMap<BusinessKey, Object> processed = new HashMap<>();
            phase1.forEach(meta -> {

                BusinessKey businessKey = businessKey(meta);
                // put returns null only for the first header with a given key; later headers with
                // that key fall through to the warning branch and are not saved.
                if (processed.put(businessKey, "") == null) {

                    saveMeta.accept(meta);
                    ctx.itemProcessed(businessKey, meta);

                    // A shallow run stops after the header. Otherwise attribute metadata is
                    // written first, followed by data rows when the context asks for them.
                    if (!ctx.isShallow()) {
                        String type = meta.path("type").asText();
                        processMetadataIfNeeded(ctx, businessKey, meta, matrixMetaListTransform, type);
                        if (ctx.isIncludeData()) {
                            List<ObjectNode> data = supplier.getData(ctx, meta);
                            consumer.acceptData(ctx, meta, data);
                            // The progress label is the business key followed by " DATA".
                            ctx.itemProcessed(businessKey + " DATA", meta);
                        }
                    }

                } else {
                    ctx.warn(meta, businessKey, String.format("Ignoring pricing parameter %s, one of the same business key was already processed!", businessKey), null);
                }
            });

        } finally {
            // Closing in finally releases both ends even when a header, metadata or data step
            // throws.
            supplier.close();
            consumer.close();
        }
    }

    /**
     * Only MATRIX and JSON parameters have attribute metadata. For these, the method fetches the
     * list, maps it through transformFunc, sorts it with AttributeUtils and hands the sorted list
     * to the consumer.
     */
    private void processMetadataIfNeeded(ProcessingContext ctx, BusinessKey businessKey, ObjectNode meta,
            Function<List<ObjectNode>, List<ObjectNode>> transformFunc, String type) {
        if (TABLE_TYPE_MATRIX.equals(type) || TABLE_TYPE_JSON.equals(type)) {
            List<ObjectNode> metaList = supplier.getMetadata(ctx, meta);
            List<ObjectNode> transformed = AttributeUtils.sortPricingParameterAttributes(transformFunc.apply(metaList), meta, ctx);
            consumer.acceptMetadata(ctx, meta, transformed);
            // The progress label has the form "<key> MATRIX ATTRIBUTES" or "<key> JSON
            // ATTRIBUTES".
            ctx.itemProcessed(businessKey.toString() + " " + type + " ATTRIBUTES", meta);

        }
    }

    /**
     * Wraps the per-entry attribute transform, built once with the ID map, in a list function that
     * returns a new list in the same order as its input.
     */
    private static Function<List<ObjectNode>, List<ObjectNode>> getMatrixMetaTransform(ProcessingContext ctx, Map<String, String> idMapping) {

        Function<ObjectNode, ObjectNode> matrixMetaTransform = TransformEntityAttribute.entityAttributeMetaTransform(ctx, idMapping);

        return metaList -> {
            List<ObjectNode> transformed = new ArrayList<>(metaList.size());

            for (ObjectNode matrixMeta : metaList) {
                transformed.add(matrixMetaTransform.apply(matrixMeta));
            }

            return transformed;
        };

    }

    /**
     * Example: valueType "JSON2" with rows containing attributeExtension___color gives [key1,
     * key2, attributeExtension___color].
     */
    public static List<String> getJsonTypeHeader(String jsonType, List<ObjectNode> data) {
        List<String> headers = new ArrayList<>();

        // take hardcoded key-field header
        headers.addAll(getJsonTableKeyFields(jsonType));

        // extract all extension attribute names as occurring in data object
        headers.addAll(collectExtensionAttributeNames(data));

        return headers;
    }

    /**
     * Returns a new mutable copy on every call, so getJsonTypeHeader can append to it without
     * changing the constants.
     */
    public static List<String> getJsonTableKeyFields(String jsonType) {
        List<String> list;
        switch (jsonType) {
            case JSON_TABLE_VALUE_TYPE:
                list = new ArrayList<>(CSV_HEADER_JSON_KEY_FIELDS);
                break;
            case JSON2_TABLE_VALUE_TYPE:
                list = new ArrayList<>(CSV_HEADER_JSON2_KEY_FIELDS);
                break;
            default:
                throw new IllegalArgumentException("Invalid valueType");
        }
        return list;
    }

    /**
     * Collects every field name with the prefix "attributeExtension___" across all rows.
     * LinkedHashSet drops repeats and keeps first-seen order, so column order follows the data;
     * empty data gives an empty set.
     */
    private static Set<String> collectExtensionAttributeNames(List<ObjectNode> data) {
        Set<String> extensionAttributeNames = new LinkedHashSet<>();

        data.forEach(item -> {
            item.fieldNames().forEachRemaining(name -> {
                if (name.startsWith("attributeExtension___")) {
                    extensionAttributeNames.add(name);
                }
            });
        });

        return extensionAttributeNames;
    }
}
