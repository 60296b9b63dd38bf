package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

/**
 * RestRebateAgreementTypeAttributeSupplier to fetch Rebate Agreement Type attribute meta
 * fields from the source system
 *
 */
public class RestRebateAgreementTypeAttributeSupplier extends RestAttributeSupplier {

    /**
     * Constructor
     *
     * @param client  the client
     */
    public RestRebateAgreementTypeAttributeSupplier(PfxClient client) {
        // HRTAM selects the rebate agreement type meta type; the text is what
        // RestAttributeSupplier reports on failure.
        super(client, "HRTAM", "Failed to get rebate agreement type attributes!");
    }
}
