/*
 * Moves preference records from the supplier to the consumer, passing on only global, non-instance
 * preferences. transform walks the items once and computes each business key from the raw item.
 * The first item for a key is either marked SKIP or normalized and sent to the consumer, and in
 * both cases it is reported to the context. Later items with the same key only produce a warning.
 * normalizeItemFunction and toRestRepresentation are public static, so other code can apply the
 * same unfold and fold steps without running transform.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.PreferenceTypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Transforms global preferences; non-global and instance preferences are skipped.
 */
public class TransformPreference implements Transformation {
    public static final String DIRNAME = "Preference";

    /** Fields retained when normalizing an item */
    private final static List<String> FIELDS_ACCEPT = ImmutableList.of(
            "preferenceType",
            "preferenceName",
            "areGlobal",
            "areDefault",
            "viewState",
            "filter",
            "columnLabels",
            "instance"
            );

    /**
     * Same names as FIELDS_ACCEPT except instance.
     */
    public final static List<String> FIELDS_REST = ImmutableList.of(
            "preferenceType",
            "preferenceName",
            "areGlobal",
            "areDefault",
            "viewState",
            "filter",
            "columnLabels"
    );

    /**
     * Audit name fields removed before the whitelist is applied.
     */
    public final static List<String> FIELDS_IGNORE = ImmutableList.of(
            "createdByName",
            "lastUpdateByName"
    );

    /**
     * A whole-string match succeeds in two cases. The first is digits, a dot, and trailing capital
     * letters, as in "x12.AB". The second is a letter or underscore followed by trailing digits,
     * as in "PriceGrid42". "PriceGrid" matches neither case.
     */
    private static final Pattern ENDS_WITH_DATABASE_ID =  Pattern.compile("(?:.*[0-9]+\\.[A-Z]+$)|(?:.*[a-zA-Z_][0-9]+$)");

    public final static TypeDescriptor DESCRIPTOR = PreferenceTypeDescriptor.INSTANCE;

    private final BasicSupplier supplier;
    private final BasicConsumer consumer;

    public static BusinessKey businessKey(ObjectNode item) {
        return DESCRIPTOR.businessKey(item);
    }

    public TransformPreference(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            final Function<ObjectNode, ObjectNode> fTransformation = normalizeItemFunction(ctx);
            final Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
            // Used as a set: only the keys matter, and the value is a placeholder.
            HashMap<BusinessKey, Object> processed = new HashMap<>();

            if (data != null) {
                for (ObjectNode item: data) {
                    // Key is taken from the raw item, before normalization changes any fields.
                    BusinessKey bk = businessKey(item);

                    // put returns null only the first time a key is seen, so a duplicate is never
                    // normalized, sent or reported as processed.
                    if (processed.put(bk, "") == null) {
                        // path(...).asBoolean() gives false when areGlobal is missing, so such
                        // items are skipped as non-global.
                        if (!item.path("areGlobal").asBoolean()) {
                            //not global preference, skip
                            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
                        } else if (isInstancePreference(item.path("preferenceType").asText(""))) {
                            // preferenceType ends with a database id -> instance preference, skip
                            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
                        } else {
                            // global pref
                            item = fTransformation.apply(item);
                            // Only global, non-instance preferences reach the consumer.
                            consumer.acceptData(filter, DESCRIPTOR, ctx, item);
                        }
                        // Skipped items are reported as well, carrying the SKIP marker and their
                        // un-normalized fields.
                        ctx.itemProcessed(bk, item);
                    } else {
                        // Duplicates are only warned about; no SKIP marker is set on them.
                        ctx.warn(item, String.format("Ignoring preference %s, one of the same type and name was already processed!", bk), null);
                    }

                }
            }
        } finally {
            supplier.close();
            consumer.close();
        }
    }

    /**
     * Steps run in this order: system fields removed, nulls dropped, audit names removed,
     * FIELDS_ACCEPT kept, viewState unfolded when it qualifies, then filter unfolded. The
     * viewState unfolder is created once, outside the lambda, and shared by every call of the
     * returned function.
     */
    public static Function<ObjectNode, ObjectNode> normalizeItemFunction(ProcessingContext ctx) {
        UnfoldField unfoldViewState = new UnfoldField(ctx, "viewState");

        return RemoveFields.SYSTEM
                .andThen(IgnoreNullValues.INSTANCE)
                .andThen(new RemoveFields(FIELDS_IGNORE))
                .andThen(new RetainFields(ctx, FIELDS_ACCEPT))
                .andThen((x) -> {
                    // A textual viewState starting with "(" stays as text, because it holds the
                    // empty form shown below; any other text is unfolded, and non-text values pass
                    // through untouched.
                    JsonNode viewState = x.path("viewState");
                    if (viewState.isTextual()) {
                        String value = viewState.asText();
                        // empty:  "viewState":"()"
                        // object: "viewState":"{\"a\":\"b\"}"
                        if (!value.startsWith("("))
                            return unfoldViewState.apply(x);
                    }
                    return x;
                })
                .andThen(new UnfoldField(ctx, "filter"));
    }

    /**
     * Starts from a deep copy so the caller's node is left unchanged, then folds the two fields
     * that normalizeItemFunction unfolds.
     */
    public static Function<ObjectNode, ObjectNode> toRestRepresentation(ProcessingContext ctx) {
        Function<ObjectNode, ObjectNode> retVal = ObjectNode::deepCopy;
        return retVal
                .andThen(new FoldField(ctx, "viewState"))
                .andThen(new FoldField(ctx, "filter"));
    }
    /**
     * Instance preferences have a preferenceType ending with a database id.
     */
    private static boolean isInstancePreference(String type) {
        // matches() requires the whole type string to fit one of the two alternatives, not just a
        // part of it.
        return ENDS_WITH_DATABASE_ID.matcher(type).matches();
    }
}
