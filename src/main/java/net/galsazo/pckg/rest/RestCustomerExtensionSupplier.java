/*
 * Customer extension supplier: all behaviour comes from RestExtensionBaseSupplier, called with
 * ExtensionType.CX.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.utils.ExtensionType;

public class RestCustomerExtensionSupplier extends RestExtensionBaseSupplier {

    public RestCustomerExtensionSupplier(PfxClient client) {
        super(client, ExtensionType.CX);
    }
}
