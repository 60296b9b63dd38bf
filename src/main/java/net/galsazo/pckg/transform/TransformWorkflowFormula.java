/*
 * Reads workflow formula items from a supplier, passes each one through a cleanup function, hands
 * the result to a consumer and reports it to the processing context under its business key. Items
 * are identified by uniqueName, validAfter and simulationSet. The cleanup is built from two field
 * lists derived from the inherited formula lists, plus a function that strips four fields. The
 * supplier and consumer are closed in a finally block, so they are closed even when reading or
 * consuming fails.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class TransformWorkflowFormula extends TransformCalculationLogic {
  public static final String DIRNAME = "WorkflowFormula";
  public static final TypeDescriptor DESCRIPTOR = TypeDescriptor.builder(DIRNAME)
      .addBusinessKeyElement("uniqueName", true)
      .addBusinessKeyElement("validAfter", true)
      .addBusinessKeyElement("simulationSet", false)
      .build();

  // formula fields, extended by the workflow type
  private static final List<String> FIELDS_WF;

  static {
    // Copying into a new list leaves the inherited FIELDS_F untouched when workflowType is
    // appended.
    FIELDS_WF = new ArrayList<>(FIELDS_F);
    FIELDS_WF.add("workflowType");
  }

  // formula element fields without those not used by workflow formulas
  private static final List<String> FIELDS_WFE;

  static {
    FIELDS_WFE = new ArrayList<>(FIELDS_FE);
    // List.remove(Object) drops the first matching entry and returns false for a name that is
    // absent, so a missing name is ignored.
    FIELDS_WFE.remove("labelTranslations");
    FIELDS_WFE.remove("overridden");
    FIELDS_WFE.remove("storeInAttributeExtension");
    FIELDS_WFE.remove("parentElementId");
  }

  private static final Function<ObjectNode, ObjectNode> TRANSFORM_IGNORED_FORMULA_FIELDS =
      RemoveFields.of("lastUpdateByName", "formulaType", "simulationSet", "executionCount");

  /**
   * Static, so callers need no instance; normalizeFormulaFunction delegates here, which makes both
   * paths use the same cleanup.
   */
  public static Function<ObjectNode, ObjectNode> getCleanupFormulaFunction(ProcessingContext ctx) {
    return getCleanupFormulaFunction(ctx, TRANSFORM_IGNORED_FORMULA_FIELDS, FIELDS_WF, FIELDS_WFE);
  }


  public TransformWorkflowFormula(BasicSupplier supplier, BasicConsumer consumer) {
    super(supplier, consumer);
  }

  @Override
  public void transform(ProcessingContext ctx, FilterDto filter) {
    try {
      Function<ObjectNode, ObjectNode> fTransformation = normalizeFormulaFunction(ctx);
      // A null result means nothing is consumed or reported, but the finally block still closes
      // both ends.
      Iterable<ObjectNode> data = supplier.getData(ctx, DESCRIPTOR);
      if (data != null) {
        for (ObjectNode formula : data) {
          ObjectNode item = fTransformation.apply(formula);
          consumer.acceptData(filter, DESCRIPTOR, ctx, item);
          // The key is taken from the cleaned item, not from the raw input.
          ctx.itemProcessed(businessKey(item), item);
        }
      }
    } finally {
      supplier.close();
      consumer.close();
    }
  }

  @Override
  Function<ObjectNode, ObjectNode> normalizeFormulaFunction(ProcessingContext ctx) {
    return getCleanupFormulaFunction(ctx);
  }
}
