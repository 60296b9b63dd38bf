/*
 * Writes claim types to the service. On first use it fetches all existing claim types once and
 * keys them by business key. Each incoming item is then created if its key is unknown, or updated
 * where the comparison finds differences in the claim type fields. Deletion also goes by that key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.ObjectNodeEquivalence;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformClaimType;

public class RestClaimTypeConsumer implements BasicConsumer, DeleteConsumer  {
  private final PfxCommonService pfxService;
  /**
   * Filled once by init and not changed afterwards.
   */
  private Map<BusinessKey, ObjectNode> existingItems;

  public RestClaimTypeConsumer(final PfxClient client) {
    this.pfxService = client.getCommonService();
  }

  private void init() {
    if (existingItems == null) {
      // Collectors.toMap throws if two fetched claim types share a business key.
      existingItems = StreamSupport.stream(
              pfxService.fetch("fetch/CLT",
                      e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch claim types.", e)
              ).spliterator(), false
      ).collect(Collectors.toMap(TransformClaimType.DESCRIPTOR::businessKey, Function.identity()));
    }
  }

  @Override
  public void acceptData(final ProcessingContext ctx, final ObjectNode obj) {
    init();
    ObjectNode existing = existingItems.get(TransformClaimType.DESCRIPTOR.businessKey(obj));
    if (existing == null) {
      createItem(obj);
    } else {
      updateItem(existing, obj);
    }
  }

  private void createItem(ObjectNode item) {
    pfxService.add("add/CLT", item, e -> new ProcessingException(item, "Unable to create claim type.", e));
  }

  /**
   * The endpoint takes the part of typedId before the first dot, so "17.CLT" gives
   * "update/CLT/17".
   */
  private void updateItem(ObjectNode existing, ObjectNode item) {
    String typedId = existing.path("typedId").asText();
    pfxService.update("update/CLT/" + typedId.substring(0, typedId.indexOf('.')), existing, item,
            this::compareItems,
            e -> new ProcessingException(item, "Unable to update claim type.", e));
  }

  /**
   * Limits the comparison to the fields in FIELDS_CLT and returns whatever updateExistingOnDiff
   * yields for pfxService.update.
   */
  private ObjectNode compareItems(ObjectNode existingItem, ObjectNode newItem) {
    return ObjectNodeEquivalence.INSTANCE.updateExistingOnDiff(existingItem, newItem, TransformClaimType.FIELDS_CLT);
  }

  @Override
  public boolean deleteData(final ProcessingContext ctx, final ObjectNode obj) {
    init();
    BusinessKey businessKey = TransformClaimType.DESCRIPTOR.businessKey(obj);
    ObjectNode existing = existingItems.get(businessKey);
    // Sends the cached record itself to the delete endpoint and returns true; an unknown key
    // returns false without any call.
    if (existing != null) {
      pfxService.delete("delete/CLT",
              existing,
              new MapAuthorizationFailure(e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete claim type: " + businessKey, e)));
      return true;
    }

    return false;
  }
}
