/*
 * Reads rebate agreement attribute metadata by handing the RBAAM code and its failure message to
 * the generic supplier.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestRebateAgreementAttributeSupplier extends RestAttributeSupplier {

    public RestRebateAgreementAttributeSupplier(PfxClient client) {
        super(client, "RBAAM", "Failed to get rebate agreement attributes!");
    }

}
