/*
 * Product attribute supplier: the shared attribute supplier set up with type "PAM" and its
 * fetch-failure message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestProductAttributeSupplier extends RestAttributeSupplier {

    public RestProductAttributeSupplier(PfxClient client) {
        super(client, "PAM", "Failed to get product attributes!");
    }
}
