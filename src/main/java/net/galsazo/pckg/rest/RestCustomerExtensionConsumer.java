/*
 * Customer extension consumer: all behaviour comes from RestExtensionBaseConsumer, called with
 * ExtensionType.CX.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.utils.ExtensionType;

public class RestCustomerExtensionConsumer extends RestExtensionBaseConsumer {

    public RestCustomerExtensionConsumer(PfxClient client) {
        super(client, ExtensionType.CX);
    }
}
