/*
 * Reads compensation attributes through the generic attribute supplier, using the "COAM" type
 * code.
 */
package net.galsazo.pckg.rest;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class RestCompensationAttributeSupplier extends RestAttributeSupplier {
  public RestCompensationAttributeSupplier(final PfxClient client) {
    super(client, "COAM", "Failed to get compensation attributes!");
  }
}
