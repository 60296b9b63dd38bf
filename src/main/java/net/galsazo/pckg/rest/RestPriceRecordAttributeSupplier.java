/*
 * Configures RestAttributeSupplier to read price record attributes from PRAM, with its own failure
 * message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestPriceRecordAttributeSupplier extends RestAttributeSupplier {

    public RestPriceRecordAttributeSupplier(PfxClient client) {
        super(client, "PRAM", "Failed to get price record attributes!");
    }

}
