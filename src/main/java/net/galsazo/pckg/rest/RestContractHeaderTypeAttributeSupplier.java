/*
 * Reads contract header type attribute metadata of type CTHTAM through the shared attribute
 * supplier.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestContractHeaderTypeAttributeSupplier extends RestAttributeSupplier {

    public RestContractHeaderTypeAttributeSupplier(PfxClient client) {
        super(client, "CTHTAM", "Failed to get contract header type attributes!");
    }
}
