/*
 * Turns calculation logic records from the supplier into cleaned formulas and hands each one to
 * the consumer. transform loads every record and puts those without a parentFormulaId field ahead
 * of those with one. It then makes two passes over the list: library formulas first, then all
 * other formulas, where workflow step logic is skipped with a warning. Each record goes through
 * the chain from getCleanupFormulaFunction, which filters fields on the formula and then on each
 * entry of its elements array. toPfxApiTransformation folds labelTranslations on each element, the
 * field that chain unfolds.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.RetainFields;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformCalculationLogic implements Transformation {

    public static final String DIRNAME = "CalculationLogic";
    public static final String PARENT_FORMULA_ID_FIELD = "parentFormulaId";
    public static final String PARENT_ELEMENT_ID_FIELD = "parentElementId";
    public static final String PARENT_ELEMENT_UNIQUE_NAME_FIELD = "parentElementUniqueName";
    public static final String DIRNAME_ELEMENTS = "elements";
    public static final String FILENAME_LOGIC = "logic.json";
    public static final String INPUT_DESCRIPTORS = "inputDescriptors";
    public static final String ELEMENTS = "elements";
    /**
     * Business key elements are uniqueName, validAfter and simulationSet, added in that order.
     */
    public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
            .addBusinessKeyElement("uniqueName", true)
            .addBusinessKeyElement("validAfter", true)
            .addBusinessKeyElement("simulationSet", false)
            .setCanIgnoreUserGroup(true)
            .build();

    /**
     * Delegates to DESCRIPTOR, so the keys built here match those logged by process and
     * processLibraries.
     */
    public static BusinessKey businessKey(ObjectNode meta) {
        return DESCRIPTOR.businessKey(meta);
    }

    /**
     * Passed to RetainFields in the formula chain, which runs before the per-element loop, so
     * "elements" must stay in this list for the element array to still be present when that loop
     * runs.
     */
    static final List<String> FIELDS_F = ImmutableList.of(
            "inputDescriptors",
            "formFormulaName",
            "formulaNature",
            "targetSpecifics",
            "targetObject",
            "elements",
            "label",
            "simulationSet",
            "status",
            "uniqueName",
            "userGroupEdit",
            "userGroupViewDetails",
            "validAfter",
            PARENT_FORMULA_ID_FIELD
    );
    /**
     * Passed to RetainFields in the element chain. parentElementUniqueName is not listed here and
     * is also removed one step earlier.
     */
    static final List<String> FIELDS_FE = ImmutableList.of(
            "formulaExpression",
            "elementName",
            "elementLabel",
            "elementDescription",
            "elementGroups",
            "conditionElementName",
            "hideWarnings",
            "elementTimeout",
            "displayOptions",
            "formatType",
            "elementSuffix",
            "allowOverride",
            "summarize",
            "hideOnNull",
            "userGroup",
            "cssProperties",
            "resultGroup",
            "combinationType",
            "criticalAlert",
            "redAlert",
            "yellowAlert",
            "labelTranslations",
            "protectedExpression",
            "parentElementId",
            "overridden",
            "excludeFromExport",
            "storeInAttributeExtension"
    );

    /**
     * Default for the ignoredFormulaFields step, applied after null values are dropped and before
     * RetainFields.
     */
    public static final Function<ObjectNode, ObjectNode> TRANSFORM_IGNORED_FORMULA_FIELDS = RemoveFields.of(
            "lastUpdateByName", "formulaType", "parentFormulaUniqueName", "executionCount"
    );

    /**
     * Builds the standard chain from TRANSFORM_IGNORED_FORMULA_FIELDS, FIELDS_F and FIELDS_FE; the
     * overload below takes those three as arguments instead.
     */
    public static Function<ObjectNode, ObjectNode> getCleanupFormulaFunction(ProcessingContext ctx) {
        return getCleanupFormulaFunction(ctx, TRANSFORM_IGNORED_FORMULA_FIELDS, FIELDS_F, FIELDS_FE);
    }

    /**
     * The formula chain runs in a fixed order: remove system fields, drop null values, apply
     * ignoredFormulaFields, keep formulaFields, then rewrite each entry of elements. The element
     * chain is built once here and reused for every element of every formula passed to the
     * returned function.
     */
    static Function<ObjectNode, ObjectNode> getCleanupFormulaFunction(ProcessingContext ctx,
                                                                      Function<ObjectNode, ObjectNode> ignoredFormulaFields,
                                                                      List<String> formulaFields,
                                                                      List<String> formulaElementFields) {
        // Element chain order: system fields, then null values, then parentElementUniqueName, then
        // RetainFields, and UnfoldField on labelTranslations last, after FIELDS_FE has kept that
        // field.
        Function<ObjectNode, ObjectNode> feTransformation =
                RemoveFields.SYSTEM
                        .andThen(IgnoreNullValues.INSTANCE)
                        .andThen(RemoveFields.of(PARENT_ELEMENT_UNIQUE_NAME_FIELD))
                        .andThen(new RetainFields(ctx, formulaElementFields))
                        .andThen(new UnfoldField(ctx, "labelTranslations"));

        return RemoveFields.SYSTEM
                .andThen(IgnoreNullValues.INSTANCE)
                .andThen(ignoredFormulaFields)
                .andThen(new RetainFields(ctx, formulaFields))
                .andThen((x) -> {
                    // path returns a missing node rather than null when there is no elements
                    // field, so isArray is false and the formula passes through unchanged; an
                    // elements field that is an object is also left alone.
                    JsonNode elements = x.path(ELEMENTS);
                    if (elements.isArray()) {
                        ArrayNode array = (ArrayNode)elements;
                        for (int i = 0; i < array.size(); i++) {
                            // Each entry is replaced in place by the element chain's result. Every
                            // entry must be an ObjectNode, because any other node type makes the
                            // cast throw ClassCastException, which propagates out of transform.
                            array.set(i, feTransformation.apply((ObjectNode)array.get(i)));
                        }
                    }
                    return x;
                });
    }

    protected BasicSupplier supplier;
    protected BasicConsumer consumer;

    public TransformCalculationLogic(BasicSupplier supplier, BasicConsumer consumer) {
        this.supplier = supplier;
        this.consumer = consumer;
    }

    /**
     * Builds the chain once, loads all records into memory, sorts them and runs two passes; if the
     * supplier returns null, nothing is sent, but both ends are still closed.
     */
    @Override
    public void transform(ProcessingContext ctx, FilterDto filter) {
        try {
            Function<ObjectNode, ObjectNode> fTransformation = normalizeFormulaFunction(ctx);

            Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
            if (data != null) {
                // The iterable is copied so it can be sorted and walked twice. The sort key is
                // false when get returns null (field absent) and true otherwise, so absent sorts
                // first; List.sort is stable, so supplier order holds within each group. A
                // parentFormulaId stored as JSON null still counts as present, because get returns
                // a NullNode.
                List<ObjectNode> formulas = Lists.newArrayList(data);
                // Make it so that parent formulas appear first in the list
                formulas.sort(Comparator.comparing(o -> o.get(PARENT_FORMULA_ID_FIELD) != null));

                // Every library is sent before any other formula; each pass walks the whole sorted
                // list, so the parent-first order holds inside each pass.
                processLibraries(ctx, filter, fTransformation, formulas);
                process(ctx, filter, fTransformation, formulas);
            }
        } finally {
            supplier.close();
            consumer.close();
        }
    }

    /**
     * Handles every formula whose formulaNature text is not "library". The cleanup chain runs
     * before the workflow check, and a "wfStepLogic" formula is reported through ctx.warn with its
     * business key, then neither sent to the consumer nor recorded as processed.
     */
    private void process(ProcessingContext ctx, FilterDto filter, Function<ObjectNode, ObjectNode> fTransformation, List<ObjectNode> formulas) {
        for (ObjectNode formula : formulas) {
            if (!"library".equals(formula.path("formulaNature").asText())) {
                ObjectNode item = fTransformation.apply(formula);
                if ("wfStepLogic".equals(formula.path("formulaNature").asText())) {
                    ctx.warn(item, "Skipping calculation logic %s, it is a workflow formula!".formatted(businessKey(item).toString()), null);
                    continue;
                }
                consumer.acceptData(filter, DESCRIPTOR, ctx, item);
                ctx.itemProcessed(businessKey(item), item);
            }
        }
    }

    /**
     * Only formulas whose formulaNature is exactly "library" match; a formula with no
     * formulaNature does not match and is left to process.
     */
    private void processLibraries(ProcessingContext ctx, FilterDto filter, Function<ObjectNode, ObjectNode> fTransformation, List<ObjectNode> formulas) {
        for (ObjectNode formula : formulas) {
            if ("library".equals(formula.path("formulaNature").asText())) {
                ObjectNode item = fTransformation.apply(formula);
                consumer.acceptData(filter, DESCRIPTOR, ctx, item);
                ctx.itemProcessed(businessKey(item), item);
            }
        }
    }

    Function<ObjectNode, ObjectNode> normalizeFormulaFunction(ProcessingContext ctx) {
        return getCleanupFormulaFunction(ctx);
    }

    /**
     * Returns a function that folds labelTranslations on each object entry of elements, changes
     * the formula in place and returns it; null input gives null. One FoldField built from ctx is
     * shared by every call.
     */
    public static Function<ObjectNode, ObjectNode> toPfxApiTransformation(ProcessingContext ctx) {
        FoldField foldLabelTranslations = new FoldField(ctx, "labelTranslations");
        return (formula) -> {
            if (formula == null) {
                return null;
            }
            // When elements is absent, path gives a missing node whose iterator is empty, so the
            // formula is returned untouched; non-object entries are skipped.
            formula.path("elements").elements().forEachRemaining(node -> {
                if (node.isObject()) {
                    foldLabelTranslations.apply((ObjectNode) node);
                }
            });
            return formula;
        };
    }
}
