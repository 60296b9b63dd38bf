/*
 * Implements the storage hooks of RestAttributeConsumer for rebate record group attribute metas.
 * It maps fetch, add, update and delete onto the RRGAM endpoints of the common service. The base
 * class decides which hook runs for each entry. Every failure is wrapped in a ProcessingException:
 * the fetch error carries the class name, while write errors carry the entry value and name the
 * entry key in the message.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

/**
 * RestRebateRecordGroupAttributeConsumer to save Rebate Record Group attribute meta fields
 * to target system.
 *
 */
public class RestRebateRecordGroupAttributeConsumer extends RestAttributeConsumer {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateRecordGroupAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // attrsNode is not used; the full RRGAM list is fetched on every call.
        return pfxService.fetch("fetch/RRGAM",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of rebate record group attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // restValue is sent as given; entry only supplies the error context.
        return pfxService.add("add/RRGAM", restValue,
                e -> new ProcessingException(entry.getValue(), "Unable to create rebate record group meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // Only the changed meta fields are sent, after transformToRestValue.
        return pfxService.update("update/RRGAM", oldVal, newVal, (o,n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(entry.getValue(), "Unable to update rebate record group meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // The node is passed to delete unchanged, with no fields added or removed.
        return pfxService.delete("delete/RRGAM", value,
                e -> new ProcessingException(entry.getValue(), "Unable to delete rebate record group meta for: %s".formatted(entry.getKey()), e));
    }
}
