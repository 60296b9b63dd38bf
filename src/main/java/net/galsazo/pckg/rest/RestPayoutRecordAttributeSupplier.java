/*
 * Supplies payout record attributes by configuring the generic supplier with the PYRAM type code
 * and failure message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestPayoutRecordAttributeSupplier extends RestAttributeSupplier {

    RestPayoutRecordAttributeSupplier(PfxClient client) {
        super(client, "PYRAM", "Failed to get payout record attributes!");
    }
}
