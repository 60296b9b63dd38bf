/*
 * Reads compensation accrual record attributes through the generic attribute supplier, using the
 * "COARAM" type code and its own failure message.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestCompensationAccrualRecordsAttributeSupplier extends RestAttributeSupplier {
  public RestCompensationAccrualRecordsAttributeSupplier(final PfxClient client) {
    super(client, "COARAM", "Failed to get compensation accrual record attributes!");
  }
}
