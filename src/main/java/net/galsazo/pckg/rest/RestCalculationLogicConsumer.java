/*
 * Pushes calculation logics (formulas) to the remote service, creating missing ones, updating
 * changed ones and deleting them by business key. The first call of any public method fetches
 * every existing formula once and caches it by business key, and formulas created later in the run
 * are added to that cache. Parent formula and parent element references in incoming formulas are
 * mapped to their remote form before anything is sent. An update runs in two passes: the basic
 * fields go through "update/F" with input descriptors and elements stripped, then the full formula
 * goes to the formula manager endpoint, each pass compared by compareFormulas.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.RestifyParentElementId;
import net.galsazo.pckg.rest.transform.RestifyParentFormulaId;
import net.galsazo.pckg.transform.TransformCalculationLogic;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestCalculationLogicConsumer implements BasicConsumer, DeleteConsumer {
  protected final PfxCommonService pfxService;
  /**
   * Stays null until init runs; the null value is what triggers the single fetch of all formulas.
   */
  private Map<BusinessKey, ObjectNode> existingFormulas = null;
  private FoldField foldLabelTranslations;

  public RestCalculationLogicConsumer(final PfxCommonService pfxService) {
    this.pfxService = pfxService;
  }

  public RestCalculationLogicConsumer(final PfxClient client) {
    this(client.getCommonService());
  }

  /**
   * The map is filled in a local variable and assigned only at the end. If fetchFormulas throws,
   * the field stays null and the next call fetches again. The FoldField is built from the first
   * context seen and reused for all later calls.
   */
  private void init(ProcessingContext ctx) {
    if (existingFormulas == null) {
      Map<BusinessKey, ObjectNode> existingFormulas = new HashMap<>();
      Iterable<ObjectNode> it = fetchFormulas();
      for (ObjectNode formula : it) {
        existingFormulas.put(TransformCalculationLogic.businessKey(formula), formula);
      }
      this.existingFormulas = existingFormulas;
      foldLabelTranslations = new FoldField(ctx, "labelTranslations");
    }
  }

  @Override
  public void acceptData(ProcessingContext ctx, ObjectNode formula) {
    init(ctx);
    // The lookup uses the key of the formula as received, before its references are mapped.
    ObjectNode existing = existingFormulas.get(TransformCalculationLogic.businessKey(formula));

    // Maps parent formula and parent element references to their remote form before the formula is
    // created or compared.
    restifyFields(ctx).apply(formula);

    boolean justCreated;

    if (existing == null) {
      // creating a new calculation from basic data
      // we supply the formula elements only when updating the formula incrementally
      JsonNode elements = formula.remove("elements");

      existing = createFormula(formula);
      // Caching the created record means a later call for the same key updates it instead of
      // creating it again.
      existingFormulas.put(TransformCalculationLogic.businessKey(formula), existing);

      // With no elements to send, creating the record finishes the work.
      if (elements == null || elements.isMissingNode() || elements.isEmpty()) {
        return;
      }

      // The elements are put back, and justCreated makes the comparison use the record just
      // returned by the create call instead of fetching it again.
      formula.set("elements", elements);
      justCreated = true;
    } else {
      justCreated = false;
    }

    updateFormula(ctx, existing, formula, justCreated);
  }

  /**
   * Applies the same preparation as acceptData, including the cache fetch, but sends nothing.
   */
  public ObjectNode getPreparedData(final ProcessingContext ctx, final ObjectNode formula) {
    init(ctx);
    return restifyFields(ctx).apply(formula);
  }

  /**
   * Built on each call so the parent formula mapping sees the cache as it is now, including
   * formulas created earlier in the run.
   */
  private Function<ObjectNode, ObjectNode> restifyFields(ProcessingContext ctx) {
    return new RestifyParentFormulaId(existingFormulas)
            .andThen(new RestifyParentElementId(ctx, pfxService));
  }

  /**
   * Adapts compareFormulas to the two-argument form that pfxService.update takes; the flags are
   * fixed for one update pass.
   */
  BinaryOperator<ObjectNode> compareFormulaFunction(ProcessingContext ctx, boolean justCreated, boolean skipInputDescriptorsAndElements) {
    return (x, y) -> compareFormulas(ctx, x, y, justCreated, skipInputDescriptorsAndElements);
  }

  /**
   * Returns newFormula when it differs from the source, or null when both are equivalent. The
   * source is oldFormula itself right after creation; otherwise it is fetched fresh and normalized
   * so fields the server adds do not count as changes. Both nodes are changed in place by the
   * field removals.
   */
  private ObjectNode compareFormulas(ProcessingContext ctx, ObjectNode oldFormula, ObjectNode newFormula, boolean justCreated, boolean skipInputDescriptorsAndElements) {
    ObjectNode src;

    if (justCreated) {
      src = oldFormula;
    } else {
      src = fetchFormula(oldFormula);
      src = normalizeFormulaFunction(ctx).apply(src);
    }
    Map<String, JsonNode> elementLabels = null;
    // The labels of newFormula go into the map first and those of src second, so src wins for the
    // same element name. For an element "A" with new label X and existing label Y the map ends as
    // A to Y, and Y is written back onto newFormula.
    if (ctx.isIntactLabels()) {
      // element labels are left out of the comparison and restored afterwards
      elementLabels = new HashMap<>();
      removeElementLabels(newFormula, elementLabels);
      removeElementLabels(src, elementLabels);
    }
    DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, src, newFormula);
    // In the first pass only the basic fields are compared, so input descriptors and elements are
    // dropped from both sides.
    if (skipInputDescriptorsAndElements) {
      newFormula.remove("inputDescriptors");
      src.remove("inputDescriptors");
      newFormula.remove("elements");
      src.remove("elements");
    }
    boolean equals = ObjectNodeEquivalence.INSTANCE.equals(src, newFormula);

    if (elementLabels != null) {
      setupElementLabels(newFormula, elementLabels);
    }
    if (!equals) {
      // Label translations are folded on each element object only when the formula is going to be
      // sent.
      newFormula.path("elements").elements().forEachRemaining(node -> {
        if (node.isObject()) {
          foldLabelTranslations.apply((ObjectNode) node);
        }
      });
      return newFormula;
    } else {
      return null;
    }
  }

  /**
   * Overridable hook; the default applies the cleanup from TransformCalculationLogic to a freshly
   * fetched formula.
   */
  protected Function<ObjectNode, ObjectNode> normalizeFormulaFunction(final ProcessingContext ctx) {
    return TransformCalculationLogic.getCleanupFormulaFunction(ctx);
  }

  protected Iterable<ObjectNode> fetchFormulas() {
    return pfxService.fetch("fetch/F",
            e -> new ProcessingException(getClass().getSimpleName(), "Failed to get calculation logics!", e)
    );
  }

  protected ObjectNode fetchFormula(ObjectNode oldFormula) {
    return RestCalculationLogicSupplier.fetchFormula(pfxService, oldFormula);
  }

  /**
   * Returns the record the service gives back, which acceptData caches in place of the incoming
   * formula.
   */
  protected ObjectNode createFormula(final ObjectNode formula) {
    return pfxService.add(
            "add/F",
            formula,
            e -> new ProcessingException(formula, "Unable to create calculation logic", e)
    );
  }

  /**
   * Input descriptors and elements are held back during the basic update and restored before the
   * second call. The second call starts from the result of the first one, so the formula manager
   * update compares against the state the basic update produced.
   */
  protected ObjectNode updateFormula(final ProcessingContext ctx,
                                     ObjectNode existing,
                                     final ObjectNode formula,
                                     boolean justCreated) {
    JsonNode inputDescriptors = formula.remove("inputDescriptors");
    JsonNode elements = formula.remove("elements");

    // A formula with a numeric parentFormulaId is fetched again, so the update starts from the
    // current server copy and not from the cached one.
    if (existing.path("parentFormulaId").isNumber()) {
      // get a new copy of the formula
      existing = fetchFormula(existing);
    }

    ObjectNode updateOfParameters = pfxService
            .update("update/F", existing, formula, compareFormulaFunction(ctx, justCreated, true),
                    e -> new ProcessingException(formula, "Unable to update calculation logic", e));

    formula.set("inputDescriptors", inputDescriptors);
    formula.set("elements", elements);

    // The numeric id is the part of typedId before the first dot, so "123.F" gives
    // "formulamanager.update/123".
    String typedId = existing.path("typedId").asText();
    String apiPath = "formulamanager.update/" + typedId.substring(0, typedId.indexOf('.'));
    // Unless a syntax check was requested, the update is sent as incremental and compile only.
    if (!ctx.isSyntaxCheck()) {
      apiPath += "/incremental/compileOnly";
    }
    return pfxService.update(apiPath, updateOfParameters, formula, compareFormulaFunction(ctx, justCreated, false),
            e -> new ProcessingException(formula, "Unable to update calculation logic", e));
  }

  /**
   * Stores each removed label under its elementName. The value is null when the element had no
   * label, and setupElementLabels then skips that element.
   */
  private static void removeElementLabels(ObjectNode formula, Map<String, JsonNode> labels) {
    JsonNode elements = formula.path("elements");
    if (!elements.isEmpty()) {
      elements.elements().forEachRemaining(node -> {
        if (node.isObject()) {
          ObjectNode object = (ObjectNode) node;
          labels.put(object.path("elementName").asText(), object.remove("elementLabel"));
        }
      });
    }
  }
  /**
   * Writes back only the labels found in the map; elements whose name is not in the map keep their
   * current label.
   */
  private static void setupElementLabels(ObjectNode formula, Map<String, JsonNode> labels) {
    JsonNode elements = formula.path("elements");
    if (!elements.isEmpty()) {
      elements.elements().forEachRemaining(node -> {
        if (node.isObject()) {
          ObjectNode object = (ObjectNode) node;
          JsonNode label = labels.get(object.path("elementName").asText());
          if (label != null) {
            object.set("elementLabel", label);
          }
        }
      });
    }
  }

  /**
   * Returns true when a cached formula matched the key and its delete was sent, and false
   * otherwise. The cache entry is not removed.
   */
  @Override
  public boolean deleteData(final ProcessingContext ctx, final ObjectNode formula) {
    init(ctx);
    BusinessKey businessKey = TransformCalculationLogic.businessKey(formula);
    ObjectNode existing = existingFormulas.get(businessKey);
    if (existing != null) {
      // the numeric id is the part of typedId before the dot
      String id = existing.path("typedId").asText().split("\\.")[0];
      deleteFormula(businessKey, id);
      return true;
    }
    return false;
  }

  /**
   * Authorization failures are handled by MapAuthorizationFailure, and other failures become a
   * ProcessingException naming the business key.
   */
  void deleteFormula(BusinessKey businessKey, String id) {
    pfxService.delete("formulamanager.delete/" + id,
            null,
            new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete calculation logic: " + businessKey, e)));
  }
}
