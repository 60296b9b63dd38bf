/*
 * Reads seller extensions through RestExtensionBaseSupplier, bound to extension type SX.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.utils.ExtensionType;

public class RestSellerExtensionSupplier extends RestExtensionBaseSupplier {

    public RestSellerExtensionSupplier(PfxClient client) {
        super(client, ExtensionType.SX);
    }

}
