/*
 * Reads rebate agreement template attribute metadata by passing the RATM code and a failure
 * message to the generic supplier.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestRebateAgreementTemplateAttributeSupplier extends RestAttributeSupplier {

    public RestRebateAgreementTemplateAttributeSupplier(PfxClient client) {
        super(client, "RATM", "Failed to get rebate agreement template attributes!");
    }

}
