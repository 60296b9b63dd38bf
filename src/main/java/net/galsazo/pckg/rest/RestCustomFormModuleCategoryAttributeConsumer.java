/*
 * Configures RestInstanceRelatedAttributeConsumer for custom form attributes tied to module
 * categories: the element name, the CFOMCAAM type code, the module categories from fetch/MCA as
 * related instances, and moduleCategoryId as the field linking an attribute to one of them.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingException;

public class RestCustomFormModuleCategoryAttributeConsumer extends RestInstanceRelatedAttributeConsumer {
    public RestCustomFormModuleCategoryAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected String getElementName() {
        return "moduleCategory";
    }

    @Override
    protected String getTypeCode() {
        return "CFOMCAAM";
    }

    @Override
    protected Iterable<ObjectNode> getRelatedInstances() {
        // Each call makes a new fetch request, and the base class decides how often this is
        // called.
        return pfxService.fetch("fetch/MCA",
                    e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch module categories.", e));
    }

    @Override
    protected String getRelatedInstanceFieldName() {
        return "moduleCategoryId";
    }

}
