/*
 * Fetches contract calculations by giving the shared calculation supplier the CTC type code.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestContractCalculationSupplier extends RestCalculationBaseSupplier {

    public RestContractCalculationSupplier(PfxClient client) {
        super(client);
    }

    @Override
    public String getTypeCode() {
        return "CTC";
    }
}
