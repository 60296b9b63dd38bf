/*
 * Reads calculation logics from the service and prepares them for export. Without a single-item
 * filter it lists every formula and then fetches each one in full, lazily as iteration reaches it,
 * unless the context is shallow. With a filter it fetches only that formula. Each result gets
 * source-id setup and system field removal, the same setup plus parent element normalization on
 * every element, the ignored-field transform, and finally parent formula id normalization.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeParentElementId;
import net.galsazo.pckg.rest.transform.NormalizeParentFormulaId;
import net.galsazo.pckg.transform.TransformCalculationLogic;
import net.galsazo.pckg.utils.PackagingUtils;

public class RestCalculationLogicSupplier implements BasicSupplier {
  protected PfxCommonService pfxService;

  /**
   * Applied to the formula itself and to each of its elements.
   */
  private final Function<ObjectNode, ObjectNode> transformBasicSetup;
  /**
   * Formula-level pipeline that also transforms the elements and drops the ignored formula fields.
   */
  private final Function<ObjectNode, ObjectNode> transformItemSetup;
  private final String transformationName;

  public RestCalculationLogicSupplier(final PfxClient client) {
    this(client.getCommonService(), TransformCalculationLogic.DESCRIPTOR.getName());
  }

  protected RestCalculationLogicSupplier(final PfxCommonService pfxService, final String transformationName) {
    this.pfxService = pfxService;
    this.transformationName = transformationName;
    transformBasicSetup = SetupSourceId.fromTypedId(pfxService.getBaseUrl()).andThen(RemoveFields.SYSTEM);
    transformItemSetup = transformBasicSetup.andThen(x -> {
      // the basic setup is applied to each formula element as well
      ArrayNode elements = (ArrayNode) x.get("elements");
      if (elements != null) {
        for (int i = 0; i < elements.size(); i++) {
          elements.set(i, transformBasicSetup
                  .andThen(new NormalizeParentElementId())
                  .apply((ObjectNode) elements.get(i))
          );
        }
      }
      x = TransformCalculationLogic.TRANSFORM_IGNORED_FORMULA_FIELDS.apply(x);
      return x;
    });
  }

  @Override
  public Iterable<ObjectNode> getData(final ProcessingContext ctx) {
    // A null id means there is no single-item filter for this transformation.
    String itemId = RestSupplierFactory.getRestIdFromSingleItemFilter(ctx, transformationName, pfxService.getBaseUrl());
    if (itemId == null) {
      Iterable<ObjectNode> it = fetchFormulas(ctx);
      // The list is materialized so the id map and the returned iterator work from the same
      // formulas.
      List<ObjectNode> list = Lists.newArrayList(it);
      // Maps parsed item id to formula so parent references can be resolved without further calls.
      // Collectors.toMap throws on a duplicate id.
      Map<Long, ObjectNode> existingFormulas = list.stream()
              .collect(Collectors.toMap(PackagingUtils::parseItemId, f -> f));

      // The full fetch and the transforms run only as the iterator advances, and each new iterator
      // repeats them.
      return () -> new TransformingIterator<>(list.iterator(), f -> {
        // In shallow mode the list entry is used as is, without a per-formula fetch.
        ObjectNode retVal = ctx.isShallow() ? f : fetchFormula(f);
        return transformItemSetup.andThen(new NormalizeParentFormulaId(ctx, existingFormulas)).apply(retVal);
      });
    } else {
      ObjectNode formula = fetchFormula(itemId);
      // parent formulas are fetched on demand by their id
      return ImmutableList.of(
              transformItemSetup.andThen(i -> NormalizeParentFormulaId.normalize(ctx, formula, parentFormulaId -> fetchFormula(String.valueOf(parentFormulaId)))).apply(formula)
      );
    }
  }

  /**
   * Takes the numeric part of typedId: "123.F" gives "123", and Long.valueOf drops leading zeros,
   * so "0042.F" gives "42". A missing typedId falls back to "INVALID.", whose prefix makes
   * Long.valueOf throw NumberFormatException.
   */
  public static ObjectNode fetchFormula(PfxCommonService pfxService, ObjectNode f) {
    String id = f.path("typedId").asText("INVALID.");
    String fid = Long.valueOf(id.substring(0, id.indexOf('.'))).toString();

    return fetchFormula(pfxService, fid);
  }

  /**
   * Only the first node in the response is used.
   */
  public static ObjectNode fetchFormula(PfxCommonService pfxService, String fid) {
    return pfxService
            .get("formulamanager.fetch/" + fid,
                    e -> new ProcessingException(RestCalculationLogicSupplier.class.getSimpleName(), "Failed to get calculation logic!", e)
            ).iterator().next();
  }

  /**
   * Insufficient permissions are reported through ctx.error; any other failure becomes a
   * ProcessingException.
   */
  protected Iterable<ObjectNode> fetchFormulas(final ProcessingContext ctx) {
    return pfxService.fetch("fetch/F",
            new MapAuthorizationFailure(
                    e -> ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch calculation logics!", e),
                    e -> new ProcessingException(getClass().getSimpleName(), "Failed to get calculation logics!", e)
            )
    );
  }

  protected ObjectNode fetchFormula(ObjectNode oldFormula) {
    return fetchFormula(pfxService, oldFormula);
  }

  protected ObjectNode fetchFormula(String id) {
    return fetchFormula(pfxService, id);
  }
}
