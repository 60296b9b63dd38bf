/*
 * Binds the contract header type attribute metadata type CTHTAM to the hooks of
 * RestAttributeConsumer, which drives the fetch, create, update and delete sequence. Every hook is
 * a single common service call. Its exception factory wraps the entry's value and puts the entry's
 * key into the message, so a failure points at the attribute being processed.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestContractHeaderTypeAttributeConsumer extends RestAttributeConsumer {

    public RestContractHeaderTypeAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // The attrsNode and context arguments are not used; the whole CTHTAM list is fetched on
        // every call.
        return pfxService.fetch(
                "fetch/CTHTAM",
                e -> new ProcessingException(
                        this.getClass().getSimpleName(), "Failed to get list of contract header type attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        return pfxService.add(
                "add/CTHTAM",
                restValue,
                e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to create contract header type meta for %s".formatted(entry.getKey()),
                        e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // Only changed meta fields are sent: changedAttributeMetaFields compares the old and new
        // values, and transformToRestValue turns that result into the REST payload.
        return pfxService.update(
                "update/CTHTAM",
                oldVal,
                newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to update contract header type meta for %s".formatted(entry.getKey()),
                        e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // Returns the service's delete result for the removed metadata item.
        return pfxService.delete(
                "delete/CTHTAM",
                value,
                e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to delete contract header type meta for: %s".formatted(entry.getKey()),
                        e));
    }
}
