/*
 * Configures RestInstanceRelatedAttributeConsumer for custom form attributes tied to custom form
 * types: element name customFormType, type code CFOTAM, the related instances from fetch/CFOT, and
 * customFormTypeId as the field naming the related instance.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.processing.ProcessingException;

public class RestCustomFormTypeAttributeConsumer extends RestInstanceRelatedAttributeConsumer {
    public RestCustomFormTypeAttributeConsumer(PfxClient client) {
        super(client);
    }

    @Override
    protected String getElementName() {
        return "customFormType";
    }

    @Override
    protected String getTypeCode() {
        return "CFOTAM";
    }

    @Override
    protected Iterable<ObjectNode> getRelatedInstances() {
        // Each call makes a new fetch/CFOT request, and the base class decides when it is made.
        return pfxService.fetch("fetch/CFOT",
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch custom form types.", e));
    }

    @Override
    protected String getRelatedInstanceFieldName() {
        return "customFormTypeId";
    }


}
