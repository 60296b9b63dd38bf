/*
 * Product extension supplier: the shared extension supplier bound to extension type PX.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.utils.ExtensionType;

public class RestProductExtensionSupplier extends RestExtensionBaseSupplier {

    public RestProductExtensionSupplier(PfxClient client) {
        super(client, ExtensionType.PX);
    }
}
