/*
 * Adapts the generic attribute consumer to payout record attribute metadata by sending every
 * fetch, add, update and delete to the PYRAM endpoints of the inherited pfxService. Each failure
 * becomes a ProcessingException. For the list fetch it is tagged with the class name, and for item
 * operations with the entry's value and key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestPayoutRecordAttributeConsumer extends RestAttributeConsumer {

    public RestPayoutRecordAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // Fetches the whole PYRAM list in one call, and wraps any failure under this class's
        // simple name.
        return pfxService.fetch("fetch/PYRAM", e -> new ProcessingException(getClass().getSimpleName(),
                "Failed to get list of payout record attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, final ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        return pfxService.add("add/PYRAM", restValue, e -> new ProcessingException(entry.getValue(),
                "Unable to create payout record meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal,
            Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The request body comes from reducing old and new to their changed attribute meta fields
        // and then applying the caller's transformToRestValue to that result.
        return pfxService.update("update/PYRAM", oldVal, newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(entry.getValue(), "Unable to update payout record meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        return pfxService.delete("delete/PYRAM", value,
                e -> new ProcessingException(entry.getValue(), "Unable to delete payout record meta for: %s".formatted(entry.getKey()), e));
    }
}
