/*
 * Product extension consumer: the shared extension consumer bound to extension type PX.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.utils.ExtensionType;

public class RestProductExtensionConsumer extends RestExtensionBaseConsumer {

    public RestProductExtensionConsumer(PfxClient client) {
        super(client, ExtensionType.PX);
    }
}
