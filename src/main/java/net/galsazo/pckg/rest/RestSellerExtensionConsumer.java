/*
 * Handles seller extension writes through RestExtensionBaseConsumer, bound to extension type SX.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.utils.ExtensionType;

public class RestSellerExtensionConsumer extends RestExtensionBaseConsumer {

    public RestSellerExtensionConsumer(PfxClient client) {
        super(client, ExtensionType.SX);
    }
}
