/*
 * Reads contract attribute metadata of type CTAM through the shared attribute supplier, using its
 * own failure message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestContractAttributeSupplier extends RestAttributeSupplier {

    public RestContractAttributeSupplier(PfxClient client) {
        super(client, "CTAM", "Failed to get contract attributes!");
    }
}
