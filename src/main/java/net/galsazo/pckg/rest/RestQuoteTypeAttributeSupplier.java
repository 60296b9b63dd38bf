/*
 * Reads quote type attribute metadata by passing the QTTAM code and a failure message to the
 * generic supplier.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestQuoteTypeAttributeSupplier extends RestAttributeSupplier {

    public RestQuoteTypeAttributeSupplier(PfxClient client) {
        super(client, "QTTAM", "Failed to get quote type attributes!");
    }

}
