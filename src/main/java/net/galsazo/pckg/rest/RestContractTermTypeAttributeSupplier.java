/*
 * Configures RestAttributeSupplier with the CTTAM type code and the message used when fetching
 * fails.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestContractTermTypeAttributeSupplier extends RestAttributeSupplier {

    public RestContractTermTypeAttributeSupplier(PfxClient client) {
        super(client, "CTTAM", "Failed to get contract term type attributes!");
    }

}
