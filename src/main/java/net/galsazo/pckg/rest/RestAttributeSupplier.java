/*
 * Fetches every record of one type code through the common service and folds them into a single
 * object whose "attributes" member maps each record's fieldName to the rest of that record.
 * Subclasses fix the type code and failure message through the constructor. getData normalizes
 * each record's field value options, builds an entity lookup only when the context is not shallow,
 * and tags the result with the type code as its source id.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;

abstract class RestAttributeSupplier implements BasicSupplier {
    private final PfxCommonService pfxService;
    private final String typeCode;
    private final String failureMessage;

    RestAttributeSupplier(PfxClient client, String typeCode, String failureMessage) {
        this.pfxService = client.getCommonService();
        this.typeCode = typeCode;
        this.failureMessage = failureMessage;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Iterable<ObjectNode> fetch = pfxService.fetch("fetch/" + typeCode,
                e -> new ProcessingException(getClass().getSimpleName(), failureMessage, e));

        ObjectNode retVal = ctx.objectMapper().createObjectNode();
        ObjectNode fields = retVal.putObject("attributes");
        // In shallow mode no lookup is built and null is passed on, so normalization runs without
        // an entity lookup.
        EntityLookup entityLookup = ctx.isShallow() ? null : EntityLookup.forSupplier(ctx, pfxService);
        NormalizeFieldValueOptions normalizeFieldValueOptions = new NormalizeFieldValueOptions(ctx, entityLookup);
        for (ObjectNode o : fetch) {
            o = normalizeFieldValueOptions.apply(o);
            // fieldName is taken out of the record and used as the key, so it is not repeated
            // inside the value; a later record with the same fieldName replaces an earlier one.
            fields.set(o.remove("fieldName").asText(), o);
        }
        ProcessingMarkers.setSourceId(retVal, typeCode, null);
        // A single object is returned however many records were fetched; with none, its attributes
        // object is empty.
        return ImmutableList.of(retVal);
    }
}
