/*
 * Supplies the customer attribute calls for the RestAttributeConsumer hooks. Each hook maps to the
 * CAM fetch, add, update or delete endpoint of pfxService, and a failure becomes a
 * ProcessingException carrying the attribute entry's value and key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestCustomerAttributeConsumer extends RestAttributeConsumer {

    public RestCustomerAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        return pfxService.fetch(
                "fetch/CAM",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of customer attributes!", e)
        );
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // restValue is sent as given. The entry is used only to build the exception on failure.
        return pfxService.add(
                "add/CAM",
                restValue,
                e -> new ProcessingException(entry.getValue(), "Unable to create customer attribute meta for %s".formatted(entry.getKey()), e)
        );
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The comparison first keeps only the FIELDS_AttributeMetaWithAgent fields that differ
        // between old and new values. It then runs transformToRestValue on that reduced object,
        // and pfxService.update works with that result.
        return pfxService.update(
                "update/CAM",
                oldVal, newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedFields(o, n, TransformEntityAttribute.FIELDS_AttributeMetaWithAgent)),
                e -> new ProcessingException(entry.getValue(), "Unable to create customer attribute meta for %s".formatted(entry.getKey()), e)
        );
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // The result of pfxService.delete is returned unchanged to the caller.
        return pfxService.delete(
                "delete/CAM",
                value,
                e -> new ProcessingException(entry.getValue(), "Unable to delete customer attribute meta for: %s".formatted(entry.getKey()), e)
        );
    }
}
