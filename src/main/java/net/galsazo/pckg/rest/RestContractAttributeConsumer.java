/*
 * Plugs the contract attribute metadata type CTAM into the generic attribute flow of
 * RestAttributeConsumer, which decides when to fetch, create, update or delete and calls these
 * four hooks. Each hook forwards to the common service with the matching path for CTAM. Each also
 * supplies an exception factory that carries the entry's value and names the attribute by its
 * entry key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestContractAttributeConsumer extends RestAttributeConsumer {

    public RestContractAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // Ignores attrsNode and the context and fetches the full CTAM list each time it is called.
        return pfxService.fetch(
                "fetch/CTAM",
                e -> new ProcessingException(
                        this.getClass().getSimpleName(), "Failed to get list of contract attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        return pfxService.add(
                "add/CTAM",
                restValue,
                e -> new ProcessingException(
                        entry.getValue(), "Unable to create contract attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The update payload is built in two steps: the meta fields that differ between the old
        // and new values are picked out, then the supplied transform turns that delta into the
        // REST form.
        return pfxService.update(
                "update/CTAM",
                oldVal,
                newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(
                        entry.getValue(), "Unable to update contract attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // Returns whatever the service's delete call returns; a failure carries the entry's value
        // as context and its key in the message.
        return pfxService.delete(
                "delete/CTAM",
                value,
                e -> new ProcessingException(
                        entry.getValue(), "Unable to delete contract attribute meta for: %s".formatted(entry.getKey()), e));
    }
}
