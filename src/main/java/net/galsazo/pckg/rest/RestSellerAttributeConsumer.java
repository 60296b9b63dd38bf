/*
 * Gives RestAttributeConsumer its seller attribute metadata calls: fetch, add, update and delete
 * all go to the SLAM paths of the common service. Each failure becomes a ProcessingException that
 * names the entry's key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestSellerAttributeConsumer extends RestAttributeConsumer {

    public RestSellerAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // attrsNode is not used here; the full SLAM list is fetched.
        return pfxService.fetch("fetch/SLAM",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of seller attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        return pfxService.add("add/SLAM", restValue,
                e -> new ProcessingException(entry.getValue(), "Unable to create seller attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The update body is built by passing both nodes and FIELDS_AttributeMetaWithAgent to
        // TransformEntityAttribute.changedFields, then applying transformToRestValue to the
        // result. Unlike update/SL, the path carries no id.
        return pfxService.update("update/SLAM",
                oldVal, newVal, (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedFields(o, n, TransformEntityAttribute.FIELDS_AttributeMetaWithAgent)),
                e -> new ProcessingException(entry.getValue(), "Unable to update seller attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        return pfxService.delete("delete/SLAM", value,
                e -> new ProcessingException(entry.getValue(), "Unable to delete seller attribute meta for: %s".formatted(entry.getKey()), e));
    }

}
