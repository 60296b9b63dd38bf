/*
 * Gives RestInstanceRelatedAttributeSupplier the settings for reading custom form type attributes.
 * These are the same customFormType element name, CFOTAM type code, fetch/CFOT related instances
 * and customFormTypeId field that the matching consumer uses, so that data read here can be
 * written back there.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingException;

public class RestCustomFormTypeAttributeSupplier extends RestInstanceRelatedAttributeSupplier {

    public RestCustomFormTypeAttributeSupplier(PfxClient client) {
        super(client);
    }

    @Override
    protected Iterable<ObjectNode> getRelatedInstances() {
        // Each call makes a new fetch/CFOT request, and a failure is reported under this class's
        // simple name.
        return pfxService.fetch("fetch/CFOT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch custom form types.", e));
    }

    @Override
    protected String getAttributeTypeCode() {
        return "CFOTAM";
    }

    @Override
    protected String getRelatedInstanceFieldName() {
        return "customFormTypeId";
    }

    @Override
    protected String getElementName() {
        return "customFormType";
    }
}
