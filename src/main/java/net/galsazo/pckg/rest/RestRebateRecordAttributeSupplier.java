package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

/**
 * RestRebateRecordAttributeSupplier to fetch rebate record data from the source system
 *
 */
public class RestRebateRecordAttributeSupplier extends RestElementAttributeBaseSupplier {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateRecordAttributeSupplier(PfxClient client) {
        super(client);
    }

    @Override
    public String getAttributeMetaTypeCode() {
        // Same RRAM, RRS and rebateRecordSetId as RestRebateRecordAttributeConsumer. Changing one
        // side alone splits them apart.
        return "RRAM";
    }

    @Override
    public String getRecordSetTypeCode() {
        return "RRS";
    }

    @Override
    public String getRecordSetIdName() {
        return "rebateRecordSetId";
    }
}
