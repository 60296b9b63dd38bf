/*
 * Reads quote attribute metadata by giving the generic supplier the QAM code and its failure
 * message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestQuoteAttributeSupplier extends RestAttributeSupplier {

    public RestQuoteAttributeSupplier(PfxClient client) {
        super(client, "QAM", "Failed to get quote attributes!");
    }

}
