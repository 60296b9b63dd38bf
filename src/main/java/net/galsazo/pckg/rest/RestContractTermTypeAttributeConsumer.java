/*
 * Supplies the contract term type attribute meta (CTTAM) requests to RestAttributeConsumer, which
 * decides when each fetch, create, update and delete hook runs. Each hook makes one request on the
 * common service. On failure it builds a ProcessingException carrying the attribute entry's value
 * and naming its key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestContractTermTypeAttributeConsumer extends RestAttributeConsumer {

    public RestContractTermTypeAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // Ignores ctx and attrsNode and returns every CTTAM item the server lists.
        return pfxService.fetch("fetch/CTTAM",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of contract term type attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // Sends restValue as built by the base class. The entry only supplies the node and key
        // reported in a failure.
        return pfxService.add("add/CTTAM", restValue,
                e -> new ProcessingException(entry.getValue(), "Unable to create contract term type attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The comparator sends only the changed meta fields, converted to a REST value.
        return pfxService.update("update/CTTAM", oldVal, newVal, (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(entry.getValue(), "Unable to create contract term type attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // Deletes the given value and returns whatever the delete call yields, with failures
        // reported against the entry's key.
        return pfxService.delete("delete/CTTAM", value,
                e -> new ProcessingException(entry.getValue(), "Unable to delete contract term type attribute data for: %s".formatted(entry.getKey()), e));
    }
}
