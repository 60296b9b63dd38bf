/*
 * Keeps quote attribute metadata on the server in line with incoming data by filling in the
 * endpoint-specific calls of the generic RestAttributeConsumer, which decides when each one runs.
 * Each override makes one call on the inherited pfxService against a QAM endpoint and hands it a
 * mapper that turns a client failure into a ProcessingException. Create, update and delete
 * failures name the input entry and its key, so errors point at the attribute being written.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestQuoteAttributeConsumer extends RestAttributeConsumer {

    public RestQuoteAttributeConsumer(PfxClient client) {
        super(client);
    }

    /**
     * Fetches the full list of existing quote attributes. A failure is reported under this class's
     * simple name because no single entry is at fault yet.
     */
    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        return pfxService.fetch("fetch/QAM",
                e -> new ProcessingException(
                        getClass().getSimpleName(),
                        "Failed to get list of quote attributes!",
                        e
                )
        );
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // Sends the already converted restValue as is. The entry is used only to build the error
        // message and to attach the input node to the exception.
        return pfxService.add("add/QAM", restValue, e -> new ProcessingException(
                entry.getValue(),
                "Unable to create quote attribute meta for %s".formatted(entry.getKey()),
                e)
        );
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The update body is built in two steps. changedAttributeMetaFields(o, n) first reduces
        // the pair to the changed metadata fields, and only that result goes through
        // transformToRestValue. This means the request carries the difference, not the whole new
        // value.
        return pfxService.update("update/QAM",
                oldVal,
                newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to update quote attribute meta for %s".formatted(entry.getKey()),
                        e
                )
        );
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // Deletes using the stored value, while the entry key only labels the failure message.
        return pfxService.delete("delete/QAM"
                , value
                , e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to delete quote attribute meta for: %s".formatted(entry.getKey()),
                        e
                )
        );
    }
}
