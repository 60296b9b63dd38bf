/*
 * Gives RestInstanceRelatedAttributeSupplier the settings for reading custom form attributes tied
 * to module categories. These are the same element name, CFOMCAAM type code, fetch/MCA related
 * instances and moduleCategoryId field that the matching consumer uses, so that data read here can
 * be written back there.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingException;

public class RestCustomFormModuleCategoryAttributeSupplier extends RestInstanceRelatedAttributeSupplier {

    public RestCustomFormModuleCategoryAttributeSupplier(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> getRelatedInstances() {
        // Each call makes a new fetch/MCA request, and any failure is reported under this class's
        // simple name.
        return pfxService.fetch("fetch/MCA",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch module categories.", e));
    }

    @Override
    protected String getAttributeTypeCode() {
        return "CFOMCAAM";
    }

    @Override
    protected String getRelatedInstanceFieldName() {
        return "moduleCategoryId";
    }

    @Override
    protected String getElementName() {
        return "moduleCategory";
    }

}
