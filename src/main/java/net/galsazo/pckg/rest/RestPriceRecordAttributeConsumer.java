/*
 * Points the attribute synchronisation in RestAttributeConsumer at the price record attribute
 * endpoints (PRAM) by overriding its fetch, create, update and delete hooks. Each hook makes one
 * pfxService call. The create, update and delete hooks turn failures into a ProcessingException
 * that carries the entry's value and names its key.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestPriceRecordAttributeConsumer extends RestAttributeConsumer {

    public RestPriceRecordAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // ctx and attrsNode are not used; the whole PRAM list is fetched.
        return pfxService.fetch("fetch/PRAM",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of price record attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        return pfxService.add("add/PRAM", restValue, e -> new ProcessingException(entry.getValue(),
                "Unable to create price record attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal,
                                         Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // The diff callback keeps only the changed attribute meta fields from
        // changedAttributeMetaFields, then converts them with the transformToRestValue passed in
        // by the caller.
        return pfxService.update("update/PRAM", oldVal, newVal,
                (o, n) -> transformToRestValue.apply(
                        TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(entry.getValue(),
                        "Unable to update price record attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // The entry key only names the attribute in the error message; the node sent is value.
        return pfxService.delete("delete/PRAM", value, e -> new ProcessingException(entry.getValue(),
                "Unable to delete price record attribute meta for: %s".formatted(entry.getKey()), e));
    }
}
