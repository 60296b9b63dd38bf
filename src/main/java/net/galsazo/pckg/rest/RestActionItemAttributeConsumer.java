/*
 * Connects action item attribute metadata (type AIAM) to the inherited RestAttributeConsumer
 * hooks. Fetch, create, update and delete each call the matching fetch/, add/, update/ or
 * delete/AIAM endpoint. Each call maps failures to a ProcessingException that names the attribute
 * entry.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestActionItemAttributeConsumer extends RestAttributeConsumer {

    public RestActionItemAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // Ignores ctx and attrsNode and fetches every AIAM entry.
        return pfxService.fetch("fetch/AIAM", e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of action item attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // The entry's value is attached to the error as the failing item, and its key appears in
        // the message.
        return pfxService.add("add/AIAM", restValue, e -> new ProcessingException(entry.getValue(), "Unable to create action item meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The payload builder takes the changed meta fields between old and new, then converts
        // them with transformToRestValue.
        return pfxService.update("update/AIAM", oldVal, newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(entry.getValue(), "Unable to update action item meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // A failure attaches the entry's value and names its key, as in the other hooks.
        return pfxService.delete("delete/AIAM", value, e -> new ProcessingException(entry.getValue(), "Unable to delete action item meta for: %s".formatted(entry.getKey()), e));
    }
}
