/*
 * Configures RestAttributeSupplier to read "COHTAM" attribute metas, with this message for a
 * failed fetch.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestCompensationHeaderTypeAttributeSupplier extends RestAttributeSupplier {

	public RestCompensationHeaderTypeAttributeSupplier(PfxClient client) {
		super(client, "COHTAM", "Failed to get compensation header type attributes!");
	}

}
