/*
 * Reads customer attributes through RestAttributeSupplier, fixed to the CAM type and its failure
 * message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestCustomerAttributeSupplier extends RestAttributeSupplier {

    public RestCustomerAttributeSupplier(PfxClient client) {
        super(client, "CAM", "Failed to get customer attributes!");
    }
}
