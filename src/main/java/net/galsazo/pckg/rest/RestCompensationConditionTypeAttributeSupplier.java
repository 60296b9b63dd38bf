/*
 * Configures RestAttributeSupplier to read "COCTAM" attribute metas, with this message for a
 * failed fetch.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestCompensationConditionTypeAttributeSupplier extends RestAttributeSupplier {

    public RestCompensationConditionTypeAttributeSupplier(PfxClient client) {
        super(client, "COCTAM", "Failed to get compensation condition type attributes!");
    }

}
