/*
 * Binds RestCalculationBaseSupplier to type code "CORSC", the same code the matching consumer
 * returns.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestCompensationCalculationSupplier extends RestCalculationBaseSupplier {

	public RestCompensationCalculationSupplier(PfxClient client) {
		super(client);
	}

	@Override
	public String getTypeCode() {
		return "CORSC";
	}
}
