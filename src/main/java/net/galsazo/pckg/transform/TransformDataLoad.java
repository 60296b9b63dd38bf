/*
 * Reads data load definitions from a supplier, skips loads with no targetName or of type
 * INDEX_MAINTENANCE, and drops any later load whose business key of targetName, type and label
 * matches one already handled, logging a warning for it. Each remaining item is normalized and
 * then passed to the consumer and recorded in the context under its business key. Normalization
 * runs a fixed chain of field removal and retention, then cleans each schedule the same way with
 * its own lists, turns numeric intervals into text and rewrites the schedules array in a stable
 * sorted order. The supplier and consumer are closed in a finally block.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformDataLoad implements Transformation {

    public static final String DIRNAME = "DataLoad";

    public static final String FILENAME_item = "dataload.json";

    public static final String FILENAME_schedules = "schedules.csv";

    public static final String SOURCE_NAME_FIELD_NAME = "sourceName";

    public static final String TARGET_NAME_FIELD_NAME = "targetName";
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement(TARGET_NAME_FIELD_NAME, true)
            .addBusinessKeyElement("type", true)
            .addBusinessKeyElement("label", false)
            .build();

    private final BasicSupplier supplier;

    private final BasicConsumer consumer;

    public TransformDataLoad(final BasicSupplier supplier, final BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    public static BusinessKey businessKey(final ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    // Some data loads such as for index maintenance have no target and no sensible business key.
    // These we can skip
    public static boolean skipDataLoad(final ObjectNode node) {
        // asText("") returns the empty default when targetName is missing or null, so those items
        // are skipped. The type check is case-sensitive, so only the exact text INDEX_MAINTENANCE
        // skips an item.
        return node.path("targetName").asText("").isEmpty() || node.path("type").asText("").equals("INDEX_MAINTENANCE");
    }

    /**
     * requestTime, lastUpdateTime and loadCompleteTime are also in FIELDS_Ignore, and the removal
     * step for that list runs before the retain step in normalizeItemFunction.
     */
    public final static List<String> FIELDS_Accept = ImmutableList.of(
            "targetDate",
            "label",
            "locale",
            "type",
            TARGET_NAME_FIELD_NAME,
            SOURCE_NAME_FIELD_NAME,
            "sortBy",
            "sourceSortBy",
            "dtoFilter",
            "dtoSourceFilter",
            "withTargetSnapshot",
            "allowBatching",
            "schedules",
            "testRow",
            "calculationConfig",
            "requestTime",
            "lastUpdateTime",
            "loadCompleteTime",
            "isDefault",
            "incremental",
            "distributed",
            "continuous",
            "valid",
            "isPlasma",
            "loadMode",
            "disableAutoIndexing",
            "withSourceSnapshot",
            "withTargetSnapshot"
    );

    public final static List<String> FIELDS_Ignore = ImmutableList.of(
            "calculationMessages",
            "numberOfItems",
            "testResult",
            "calculationResults",
            "adhocDataLoadDefinition",
            "status",
            "calculationStartDate",
            "calculationDate",
            "requestTime",
            "lastUpdateTime",
            "loadCompleteTime",
            "actionUUID",
            "incLoadDate",
            "calcItemsLookupTableId",
            "pre80CalculationConfig",
            "columnar",
            "autoLoadOnSuccess",
            "warnings",
            "errors");

    public final static List<String> FIELDS_ACCEPT_SCHEDULE = ImmutableList.of(
            "startDate",
            "period",
            "interval",
            "name",
            "timeZone"
    );
    private static final List<String> FIELDS_IgnoreSchedule = ImmutableList.of(
            "calculableTypedId",
            "calculableLabel",
            "lastRunDate",
            "parameters"
    );

    @Override
    public void transform(final ProcessingContext ctx, final FilterDto filter) {
        try {
            final Iterable<ObjectNode> data = this.supplier.getData(ctx, DESCRIPTOR);
            // Used as a set of business keys already seen; the stored value is never read.
            final HashMap<BusinessKey, Object> processed = new HashMap<>();
            final Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
            if (data != null) {
                for (ObjectNode item : data) {
                    if (skipDataLoad(item)) {
                        continue;
                    }
                    // The key is built from the raw item before normalization. put returns null
                    // only the first time a key is stored, so the first item with a given key wins
                    // and each later one is only warned about.
                    final BusinessKey bk = businessKey(item);
                    // Two data loads can have the same target and label, but not if they also have the same type as well
                    if (processed.put(bk, "") == null) {
                        item = fTransformation.apply(item);
                        this.consumer.acceptData(filter, DESCRIPTOR, ctx, item);
                        ctx.itemProcessed(bk, item);
                    } else {
                        ctx.warn(item, "Ignoring data load %s, one of the same target, type and label was already processed!".formatted(bk), null);
                    }
                }
            }
        } finally {
            this.supplier.close();
            this.consumer.close();
        }
    }

    /**
     * The order is fixed: system fields removed, nulls handled, FIELDS_Ignore removed,
     * FIELDS_Accept retained, and only then schedules cleaned and sorted.
     */
    public static Function<ObjectNode, ObjectNode> normalizeItemFunction(final ProcessingContext ctx) {
        return RemoveFields.SYSTEM
                .andThen(IgnoreNullValues.INSTANCE)
                .andThen(new RemoveFields(FIELDS_Ignore))
                .andThen(new RetainFields(ctx, FIELDS_Accept))
                .andThen(x -> {
                    final JsonNode schedules = x.path("schedules");
                    if (schedules.isArray()) {
                        // The schedules are copied into a list first because putArray below
                        // replaces the schedules array with a new empty one. The list holds the
                        // same schedule nodes, so the in-place edits below carry over.
                        final ArrayList<JsonNode> array = Lists.newArrayList(schedules);
                        for (final JsonNode schedule : array) {
                            // Non-object entries are not cleaned, but they are still sorted and
                            // written back.
                            if (schedule.isObject()) {
                                RemoveFields.SYSTEM
                                        .andThen(new RemoveFields(FIELDS_IgnoreSchedule))
                                        .andThen(new RetainFields(ctx, FIELDS_ACCEPT_SCHEDULE))
                                        .apply((ObjectNode) schedule);
                                // A numeric interval such as 15 is stored as the text "15", so the
                                // output always holds intervals as text.
                                if (schedule.path("interval").isNumber())
                                    ((ObjectNode)schedule).put("interval", schedule.path("interval").asText());
                            }
                        }
                        array.sort(COMPARE_SCHEDULE);
                        // putArray replaces the old schedules node, and addAll refills it in
                        // sorted order.
                        x.putArray("schedules").addAll(array);
                    }
                    return x;
                });
    }

    /**
     * Compares as strings, field by field, so an interval of "10" sorts before "9", and a missing
     * field counts as "" and sorts first.
     */
    public final static Comparator<JsonNode> COMPARE_SCHEDULE = new JsonNodeComparator("startDate")
            .thenComparing(new JsonNodeComparator("period"))
            .thenComparing(new JsonNodeComparator("interval"))
            .thenComparing(new JsonNodeComparator("name"));

    private static class JsonNodeComparator implements Comparator<JsonNode> {

        private final String field;

        JsonNodeComparator(final String field) {
            this.field = field;
        }

        @Override
        public int compare(JsonNode o1, JsonNode o2) {
            // A null element is treated as a missing node, so comparing it never throws and all
            // its fields count as "".
            if (o1 == null) o1 = MissingNode.getInstance();
            if (o2 == null) o2 = MissingNode.getInstance();
            // asText("") gives "" for a missing or null field. For an object or array value it
            // also gives "", so such values tie.
            String a = o1.path(this.field).asText("");
            String b = o2.path(this.field).asText("");
            return a.compareTo(b);
        }
    }

}
