package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

/**
 * RestRebateRecordAttributeConsumer to save rebate record data to target system.
 *
 */
public class RestRebateRecordAttributeConsumer extends RestElementAttributeBaseConsumer {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateRecordAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    public String getRecordSetTypeCode() {
        // These codes and the id field name match RestRebateRecordAttributeSupplier, so both sides
        // address the same types.
        return "RRS";
    }

    @Override
    public String getAttributeMetaTypeCode() {
        return "RRAM";
    }

    @Override
    public String getRecordSetIdName() {
        return "rebateRecordSetId";
    }
}
