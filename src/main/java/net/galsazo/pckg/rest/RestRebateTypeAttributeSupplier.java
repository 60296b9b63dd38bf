package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

/**
 * RestRebateTypeAttributeSupplier to fetch Rebate Type attribute meta fields
 * from the source system
 *
 */
public class RestRebateTypeAttributeSupplier extends RestAttributeSupplier {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateTypeAttributeSupplier(PfxClient client) {
        super(client, "RBTAM", "Failed to get rebate type attributes!");
    }
}
