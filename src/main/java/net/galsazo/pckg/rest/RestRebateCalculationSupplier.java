package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

/**
 * RestRebateCalculationSupplier fetches Rebate Calculation from the source system
 *
 */
public class RestRebateCalculationSupplier extends RestCalculationBaseSupplier {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateCalculationSupplier(PfxClient client) {
        super(client);
    }

    @Override
    public String getTypeCode() {
        // Same code as RestRebateCalculationConsumer, so fetched and saved calculations use one
        // type.
        return "RRSC";
    }
}
