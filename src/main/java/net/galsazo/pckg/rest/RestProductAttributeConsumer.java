/*
 * Connects the generic attribute consumer to the common REST service for the "PAM" record type.
 * The base class decides when to fetch, create, update or delete, and each hook here issues the
 * matching call on a "fetch/", "add/", "update/" or "delete/" path. The pfxService field comes
 * from the base class. Each hook turns a service failure into a ProcessingException; create,
 * update and delete pass the entry's value to it and name the entry key in the message.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestProductAttributeConsumer extends RestAttributeConsumer {

    public RestProductAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // Fetches the whole list in one call. ctx and attrsNode are not used, and a failure is
        // reported under this class's simple name.
        return pfxService.fetch("fetch/PAM",
                e -> new ProcessingException(getClass().getSimpleName(),
                        "Failed to get list of product attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, //NOSONAR
                                         Map.Entry<String, ObjectNode> entry) {
        return pfxService.add("add/PAM", restValue,
                e -> new ProcessingException(entry.getValue(),
                        "Unable to create product attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, //NOSONAR
                                         Map.Entry<String, ObjectNode> entry,
                                         UnaryOperator<ObjectNode> transformToRestValue) {
        // The update function builds the request body from the old and new values: only fields
        // from FIELDS_AttributeMetaWithAgent that differ are kept, then passed through
        // transformToRestValue.
        return pfxService.update(
                "update/PAM",
                oldVal,
                newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedFields(o, n,
                        TransformEntityAttribute.FIELDS_AttributeMetaWithAgent)),
                e -> new ProcessingException(entry.getValue(),
                        "Unable to update product attribute meta for %s".formatted(entry.getKey()), e)
        );
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, //NOSONAR
                                         Map.Entry<String, ObjectNode> entry) {
        return pfxService.delete("delete/PAM", value,
                e -> new ProcessingException(entry.getValue(),
                        "Unable to delete product attribute meta for: %s".formatted(entry.getKey()), e));
    }
}
