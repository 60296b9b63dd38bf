/*
 * Backs RestAttributeConsumer for rebate type attribute metas by sending its fetch, add, update
 * and delete hooks to the RBTAM endpoints of the common service. The base class chooses the hook
 * for each entry. Failures become ProcessingExceptions: the fetch error is tagged with the class
 * name, while each write error is tagged with the entry value and names the entry key.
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
 * RestRebateTypeAttributeConsumer to save Rebate Type attribute meta fields
 * to target system.
 *
 */
public class RestRebateTypeAttributeConsumer extends RestAttributeConsumer {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateTypeAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        // attrsNode and ctx are ignored; every call fetches the whole RBTAM list.
        return pfxService.fetch("fetch/RBTAM",
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get list of rebate type attributes!", e));
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // restValue goes to the service unchanged; entry is used only to build the error.
        return pfxService.add("add/RBTAM", restValue,
                e -> new ProcessingException(entry.getValue(), "Unable to create rebate type attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // Only fields that differ between o and n are sent, after transformToRestValue.
        return pfxService.update("update/RBTAM", oldVal, newVal, (o,n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(entry.getValue(), "Unable to create rebate type attribute meta for %s".formatted(entry.getKey()), e));
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // value is deleted as passed in, without adding a record set id or other fields.
        return pfxService.delete("delete/RBTAM", value,
                e -> new ProcessingException(entry.getValue(), "Unable to delete rebate type attribute data for: %s".formatted(entry.getKey()), e));
    }

}
