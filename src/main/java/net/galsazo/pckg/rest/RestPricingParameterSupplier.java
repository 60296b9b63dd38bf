/*
 * Reads pricing parameters from the service: lookup tables, their MATRIX or JSON column metadata,
 * and their data rows. getLookupTables loads the folder tree once, then returns an iterable that
 * lazily turns deep copies of the tables into exported items with a source id, transformation type
 * and folder path. getMetadata and getData find the table by that source id marker, so they expect
 * items produced by getLookupTables. Package-private overloads let the consumer read folders,
 * tables and column metadata with its own entity lookup, and in consumer form.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.PricingParameterSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.NodeIdToFolder;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;
import net.galsazo.pckg.transform.TransformPricingParameter;

public class RestPricingParameterSupplier implements PricingParameterSupplier {
    private final PfxCommonService pfxService;

    public RestPricingParameterSupplier(PfxClient client) {
        this(client.getCommonService());
    }

    RestPricingParameterSupplier(PfxCommonService pfxService) {
        this.pfxService = pfxService;
    }

    /**
     * Shared with the consumer, which applies the same cleanup to tables it has written.
     */
    static final Function<ObjectNode, ObjectNode> FETCH_cleanupLookupTable = RemoveFields.of("numberOfKeyFields", "nodeId");

    /**
     * Built on the first getLookupTables call and reused after that.
     */
    private NodeIdToFolder transformFolder = null;

    @Override
    public Iterable<ObjectNode> getLookupTables(ProcessingContext ctx) {
        Iterable<ObjectNode> metaItems;
        try {
            if(transformFolder == null) {
                transformFolder = new NodeIdToFolder(readAllFolders(new MapAuthorizationFailure(e1 ->
                    new ProcessingException(getClass().getSimpleName(), "Failed to get lookup table tree!", e1))));
            }
            metaItems = readMetaData(EntityLookup.forSupplier(ctx, pfxService), new MapAuthorizationFailure(e1 ->
                new ProcessingException(getClass().getSimpleName(), "Failed to fetch lookup tables!", e1)));
        } catch (SecurityException e) {
            ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch pricing parameters!", e.getCause());
            return Collections.emptyList();
        }


        // Each iterator call builds a new pipeline over deep copies, so the transformations do not
        // modify the list held in the entity cache. The nodeId field is removed only after the
        // folder step has run.
        return () -> new TransformingIterator<>(
                StreamSupport.stream(metaItems.spliterator(), false).map(ObjectNode::deepCopy).iterator(),
                SetupSourceId.fromTypedId(pfxService.getBaseUrl())
                        .andThen(item -> { ProcessingMarkers.setTransformationType(item, TransformPricingParameter.DESCRIPTOR.getName()); return item; })
                        .andThen(transformFolder)
                        .andThen(FETCH_cleanupLookupTable)
        );
    }

    Iterable<ObjectNode> readAllFolders() {
        return readAllFolders(e -> new ProcessingException(getClass().getSimpleName(), "Failed to get lookup table tree!", e));
    }

    private Iterable<ObjectNode> readAllFolders(Function<Exception, RuntimeException> exceptionMapper) {
        return pfxService.fetch(
                "fetch/LTT",
                exceptionMapper);
    }

    Iterable<ObjectNode> readMetaData(EntityLookup entityLookup) {
        return readMetaData(entityLookup, e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch lookup tables!", e));
    }

    private Iterable<ObjectNode> readMetaData(EntityLookup entityLookup, Function<Exception, RuntimeException> exceptionMapper) {
        // The fetch result is copied into a list so that the same items can be both cached and
        // returned.
        ArrayList<ObjectNode> lookupTables = Lists.newArrayList(
                pfxService.fetch("fetch/LT", exceptionMapper)
        );
        // Stores every table under "LT" in the lookup cache, so that later lookups by the same
        // EntityLookup can resolve tables without fetching again.
        entityLookup.getCache().cacheAllResults("LT", lookupTables);
        return lookupTables;
    }

    @Override
    public List<ObjectNode> getMetadata(ProcessingContext ctx, ObjectNode metaNode) {
        var type = metaNode.path("type").asText("");
        return switch (type) {
            case "MATRIX" ->
                    getMetadata(ctx, getLookupTableId(metaNode), EntityLookup.forSupplier(ctx, pfxService), false, "fetch/MLTVM");
            case "JSON" ->
                    getMetadata(ctx, getLookupTableId(metaNode), EntityLookup.forSupplier(ctx, pfxService), false, "fetch/JLTVM");
            // Other table types have no column metadata, so an empty list is returned.
            default -> ImmutableList.of();
        };
    }

    List<ObjectNode> getMetadata(
            ProcessingContext ctx,
            long lookupTableId,
            EntityLookup entityLookup,
            boolean forConsumer,
            String fetchUrl) {
        // Filter criterion restricting the fetch to rows whose lookupTableId equals the given id.
        var criterion = ctx.objectMapper().createObjectNode();
        criterion.put("fieldName", "lookupTableId");
        criterion.put("operator", "equals");
        criterion.put("value", lookupTableId);

        var fold = new FoldField(ctx, "fieldValueOptions");
        var unfold = fold.reverse();

        var it = pfxService.fetch(fetchUrl,
                criterion,
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get table lookup meta data!", e));

        Iterable<ObjectNode> iterable = () -> new TransformingIterator<>(
                it.iterator(),
                RemoveFields.of("lookupTableId")
                        .andThen(o -> {
                            // In consumer form, fieldValueOptions is unfolded, a fetchUrl_target
                            // object is flagged as unresolved, and the field is folded back.
                            // Supplier form skips this and only drops lookupTableId and
                            // normalises.
                            if(forConsumer) {
                                unfold.apply(o);
                                if(o.path("fieldValueOptions").path("fetchUrl_target").isObject()) {
                                    // mark the fetch target as not yet resolved
                                    ((ObjectNode) o.path("fieldValueOptions")).put("fetchUrl_target_unresolved", true);
                                }
                                fold.apply(o);
                            }
                            return o;
                        })
                    .andThen( new NormalizeFieldValueOptions(ctx, entityLookup) )
        );
        // Collecting here runs the fetch and the transformations eagerly, so the returned list is
        // fully processed.
        return StreamSupport.stream(iterable.spliterator(), false).collect(Collectors.toList());
    }

    @Override
    public List<ObjectNode> getData(ProcessingContext ctx, ObjectNode meta) {
        var lookupTableId = getLookupTableId(meta);
        Iterable<ObjectNode> it = pfxService.fetch(
                "lookuptablemanager.fetch/" + lookupTableId,
                e -> new ProcessingException(getClass().getSimpleName(), "Failed to get table lookup data!", e));
        return StreamSupport.stream(it.spliterator(), false).collect(Collectors.toList());
    }

    /**
     * The source id marker must be a long-typed JSON number; anything else throws
     * ProcessingException with the offending node in the message.
     */
    private long getLookupTableId(ObjectNode metaNode) {
        JsonNode sourceId = ProcessingMarkers.getSourceId(metaNode);
        if(!sourceId.isLong()) {
            throw new ProcessingException(getClass().getSimpleName(), "Invalid pricing parameter supplied!" +
                    " invalid id found in %s".formatted(metaNode), null);
        }
        return sourceId.asLong();
    }
}
