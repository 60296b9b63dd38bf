/*
 * Reads seller attribute metadata through RestAttributeSupplier, using type "SLAM" and its own
 * failure message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestSellerAttributeSupplier extends RestAttributeSupplier {

    public RestSellerAttributeSupplier(PfxClient client) {
        super(client, "SLAM", "Failed to get seller attributes!");
    }

}
