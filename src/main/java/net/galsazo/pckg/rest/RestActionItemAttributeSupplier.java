/*
 * Configures the inherited attribute supplier to read AIAM entries, with its own fetch error
 * message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestActionItemAttributeSupplier extends RestAttributeSupplier {

    public RestActionItemAttributeSupplier(PfxClient client) {
        super(client, "AIAM", "Failed to get action item attributes!");
    }

}
