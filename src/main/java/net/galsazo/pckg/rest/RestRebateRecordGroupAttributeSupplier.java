package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

/**
 * RestRebateRecordGroupAttributeSupplier to fetch Rebate Record Group attribute meta fields
 * from the source system
 *
 */
public class RestRebateRecordGroupAttributeSupplier extends RestAttributeSupplier {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateRecordGroupAttributeSupplier(PfxClient client) {
        super(client, "RRGAM", "Failed to get rebate record group attributes!");
    }
}
