/*
 * Adapts the generic attribute consumer to compensation accrual record attribute metadata by
 * supplying its fetch, add, update and delete calls on the "COARAM" endpoints. The base class
 * decides which call runs for each entry. Every failure becomes a ProcessingException that carries
 * the entry value and names the entry key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestCompensationAccrualRecordsAttributeConsumer extends RestAttributeConsumer {
  public RestCompensationAccrualRecordsAttributeConsumer(final PfxClient client) {
    super(client);
  }

  @Override
  protected Iterable<ObjectNode> fetchAttributes(final ProcessingContext ctx,
                                                 final ObjectNode attrsNode) {
    // Ignores the context and attrsNode and always fetches the full list of existing attributes.
    return pfxService.fetch("fetch/COARAM",
            e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of compensation accrual record attributes!", e));
  }

  @Override
  protected ObjectNode createAttribute(final ProcessingContext ctx,
                                       final ObjectNode restValue,
                                       final Map.Entry<String, ObjectNode> entry) {
    // Sends the already converted restValue; the entry is used only in the error message.
    return pfxService.add("add/COARAM", restValue,
            e -> new ProcessingException(entry.getValue(), "Unable to create compensation accrual record meta for %s".formatted(entry.getKey()), e));
  }

  @Override
  protected ObjectNode updateAttribute(final ProcessingContext ctx,
                                       final ObjectNode oldVal,
                                       final ObjectNode newVal,
                                       final Map.Entry<String, ObjectNode> entry,
                                       final UnaryOperator<ObjectNode> transformToRestValue) {
    // The comparison first reduces old and new values to the changed meta fields, then converts
    // that result to its REST form with the operator from the base class.
    return pfxService.update("update/COARAM", oldVal, newVal,
            (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
            e -> new ProcessingException(entry.getValue(), "Unable to update compensation accrual record meta for %s".formatted(entry.getKey()), e)
    );
  }

  @Override
  protected ObjectNode deleteAttribute(final ProcessingContext ctx,
                                       final ObjectNode value,
                                       final Map.Entry<String, ObjectNode> entry) {
    // Sends the given value to the delete endpoint and returns the service response.
    return pfxService.delete("delete/COARAM", value,
            e -> new ProcessingException(entry.getValue(),
                    "Unable to delete compensation accrual record meta for: %s".formatted(entry.getKey()), e));
  }
}
