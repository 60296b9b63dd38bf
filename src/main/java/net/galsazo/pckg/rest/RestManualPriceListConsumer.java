/*
 * Configures the typed-attribute consumer for manual price lists: type code MPL, attribute metas
 * MPLAM linked through pricelistId and held under attributeMeta, compared by the MPL field list.
 * Its modifier replaces a linkedCFS business key with the typed ID found through entity lookup,
 * reversing the mapping the supplier applies.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.transform.TransformManualPriceList;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class RestManualPriceListConsumer extends RestTypeWithAttributesConsumer {

    public RestManualPriceListConsumer(PfxClient client) {
        super(client);
    }

    @Override
    public String getTypeCode() {
        return "MPL";
    }

    @Override
    public String getAttributesTypeCode() {
        return "MPLAM";
    }

    @Override
    public List<String> getFieldsToCompare() {
        return TransformManualPriceList.FIELDS_MPL;
    }

    @Override
    public String getBaseItemIdField() {
        return "pricelistId";
    }

    @Override
    public String getAttributeMetaFieldName() {
        return "attributeMeta";
    }

    @Override
    public TypeDescriptor getTypeDescriptor() {
        return TransformManualPriceList.DESCRIPTOR;
    }

    @Override
    public BiConsumer<ProcessingContext, ObjectNode> getModifierFunction() {
        return this::mapCFSBusinessKeyToTypedId;
    }

    /**
     * Runs on each item through getModifierFunction and uses the entityLookup inherited from the
     * base consumer.
     */
    private void mapCFSBusinessKeyToTypedId(ProcessingContext ctx, ObjectNode item) {
        JsonNode linkedCFSNode = item.path("linkedCFS");

        if (linkedCFSNode.isObject()) {
            Iterator<ObjectNode> matches = entityLookup.byBusinessKey((ObjectNode) linkedCFSNode).iterator();
            // Only the first match is used; any further matches are ignored.
            if (matches.hasNext()) {
                item.put("linkedCFStypedId", matches.next().path("typedId").asText());
            } else {
                String message = "Linked calculated field set must be skipped. Object was not found by its businessKey: '%s'".formatted(linkedCFSNode);
                ctx.warn(item, TransformManualPriceList.DESCRIPTOR.businessKey(item), message, null);
            }

            // Removed in both branches, so the business key object is never sent to the server.
            item.remove("linkedCFS");
        }
    }
}
