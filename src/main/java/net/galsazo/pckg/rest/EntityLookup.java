/*
 * Finds platform entities by typed id ("42.LT"), by business-key fields or by arbitrary fields. It
 * asks its EntityLookupCache first and falls back to REST fetches. One instance is kept per
 * ProcessingContext under separate supplier and consumer keys, so each side has its own cache.
 * Data mart collection types use datamart.getfcs paths instead of fetch paths. After feedCache
 * loads a type, byFields answers that type from memory only, while byTypedId cache misses still go
 * to REST.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galsazo.pckg.client.okhttp.PfxClientException;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;

public class EntityLookup {

    private static final String CTX_KEY_SUPPLIER = "REST_Supplier_EntityLookup";
    private static final String CTX_KEY_CONSUMER = "REST_Consumer_EntityLookup";

    /**
     * getBusinessKeysFields throws for any type code not listed here.
     */
    private static final Map<String, List<String>> TYPE_TO_BK_FIELDS = new ImmutableMap.Builder<String, List<String>>()
        .put("LT", ImmutableList.of("uniqueName", "validAfter", "simulationSet"))
        .put("MPL", ImmutableList.of("uniqueName", "validAfter", "simulationSet"))
        .put("DMF", ImmutableList.of("uniqueName"))
        .put("DMDS", ImmutableList.of("uniqueName"))
        .put("DM", ImmutableList.of("uniqueName"))
        .put("DMSIM", ImmutableList.of("uniqueName"))
        .put("RRS", ImmutableList.of("label"))
        .put("CFS", ImmutableList.of("label", "targetDate"))
        .put("Q", ImmutableList.of("uniqueName"))
        .put("DP", ImmutableList.of("uniqueName"))
        .put("CFO", ImmutableList.of("uniqueName"))
        .put("RBA", ImmutableList.of("uniqueName"))
        .put("CO", ImmutableList.of("uniqueName"))
        .put("PL", ImmutableList.of("label"))
        .put("PG", ImmutableList.of("label"))
        .put("CORS", ImmutableList.of("label"))
        .put("DMR", ImmutableList.of("label"))
        .put("CT", ImmutableList.of("uniqueName"))
        .put("MC", ImmutableList.of("uniqueName"))
        .put("CFOT", ImmutableList.of("uniqueName"))
        .put("AI", ImmutableList.of("uniqueName"))
        .build();

    /**
     * Only these codes map to true; getFetchPath treats any other code as false.
     */
    private static final Map<String, Boolean> DM_COLLECTION_CODES = new ImmutableMap.Builder<String, Boolean>()
        .put("DMF", true)
        .put("DMDS", true)
        .put("DM", true)
        .put("DMSIM", true)
        .build();

    private final PfxCommonService service;
    private final EntityLookupCache cache = new EntityLookupCache();

    public EntityLookup(PfxCommonService service) {
        this.service = service;
    }

    /**
     * Creates the lookup on the first call and stores it in the context; after that, the service
     * argument is ignored.
     */
    public static EntityLookup forSupplier(ProcessingContext ctx, PfxCommonService service) {
        EntityLookup retVal = ctx.get(CTX_KEY_SUPPLIER);
        if (retVal == null) {
            retVal = new EntityLookup(service);
            ctx.processingMap().put(CTX_KEY_SUPPLIER, retVal);
        }
        return retVal;
    }

    public static EntityLookup forConsumer(ProcessingContext ctx, PfxCommonService service) {
        EntityLookup retVal = ctx.get(CTX_KEY_CONSUMER);
        if (retVal == null) {
            retVal = new EntityLookup(service);
            ctx.processingMap().put(CTX_KEY_CONSUMER, retVal);
        }
        return retVal;
    }

    private static String getFetchPath(String typeCode){
        // "DM" gives "datamart.getfcs/DM", and "LT" gives "fetch/LT".
        return Boolean.TRUE.equals(DM_COLLECTION_CODES.getOrDefault(typeCode, false)) ? "datamart.getfcs/" + typeCode : "fetch/" + typeCode;
    }

    private static String getFetchPath(String typeCode, Object id){
        // id 5 with "DM" gives "datamart.getfcs/5.DM", and with "LT" gives "fetch/LT/5".
        return Boolean.TRUE.equals(DM_COLLECTION_CODES.getOrDefault(typeCode, false)) ? "datamart.getfcs/" + id + "." + typeCode : "fetch/" + typeCode + "/" + id;
    }

    private static List<String> getBusinessKeysFields(String type) {
        List<String> fields = TYPE_TO_BK_FIELDS.get(type);
        if (fields == null) {
            throw new UnsupportedOperationException("No business key fields defined for type " + type);
        }
        return fields;
    }

    public EntityLookupCache getCache() {
        return cache;
    }

    public ObjectNode byTypedId(String typedId) {
        // "42.LT" splits into number "42" and type "LT". Only the first dot splits, and a missing
        // or leading dot returns null.
        int dotIndex = typedId.indexOf('.');
        if (dotIndex > 0) {
            String number = typedId.substring(0, dotIndex);
            String type = typedId.substring(dotIndex + 1);
            return byTypedId(type, number);
        }
        return null;
    }

    public ObjectNode byTypedId(String typeCode, Object id) {
        // A null here covers both an uncached type and an id absent from the cached list, and
        // either falls through to REST.
        ObjectNode retVal = cache.byTypedId(typeCode, String.valueOf(id));
        if (retVal != null) {
            return retVal;
        }
        try {
            // Parsing only checks the format, so an id such as "abc" returns null without a
            // request.
            if (!(id instanceof Number)) {
                Long.parseLong(String.valueOf(id));
            }
        }
        catch (NumberFormatException nfe) {
            return null; // Invalid id format - object not found
        }
        try {
            Iterator<ObjectNode> iterator = service.get(getFetchPath(typeCode,id), RuntimeException::new).iterator();
            if (!iterator.hasNext()) {
                // Object not found
                return null;
            }
            retVal = iterator.next();

            // A response whose only field is a null "value" means the entity was not found.
            if (retVal != null && retVal.path("value").isNull() && retVal.size() == 1) {
                //Object not found with entityID fetch, return null
                return null;
            }

            return retVal;
        }
        catch (RuntimeException e) {
            // A not-found 400 from the client becomes null; every other failure is rethrown
            // unchanged.
            if (isObjectNotFoundError(e)) {
                return null;
            }
            throw e;
        }
    }

    private static boolean isObjectNotFoundError(RuntimeException e) {
        // Only Galsazo Client Exceptions are considered, other RuntimeExceptions are thrown normally
        return e.getCause() instanceof PfxClientException && ((PfxClientException)e.getCause()).getHttpStatus() == 400 && e.getCause().getMessage().contains("Object not found");
    }

    public ObjectNode businessKey(ObjectNode item) {
        return businessKey(item, true);
    }

    public ObjectNode businessKey(ObjectNode item, boolean includeType) {
        // A missing typedId gives "", which has no dot and so is rejected below.
        String typedId = item.path("typedId").asText("");
        int dotIndex = typedId.indexOf('.');
        if (dotIndex > 0) {
            String type = typedId.substring(dotIndex + 1);
            // "7.CFS" gives type "CFS" with fields label and targetDate.
            List<String> fields = getBusinessKeysFields(type);
            ObjectNode retVal = item.objectNode();
            // The "type" field lets byBusinessKey(ObjectNode) read the type code back from the
            // key.
            if (includeType) {
                retVal.put("type", type);
            }
            for (String field : fields) {
                retVal.set(field, item.get(field));
            }
            return retVal;
        }
        else {
            throw new IllegalArgumentException("No valid typedId found in " + item);
        }
    }

    public void feedCache(String typeCode, Collection<Long> ids, ObjectMapper mapper) {
        ObjectNode filter = null;
        // With null ids, or 1000 or more ids, no filter is built and the whole type is fetched.
        // Otherwise the filter ORs one "id equals" criterion per id.
        if (ids != null && ids.size() < 1000) {
            filter = mapper.createObjectNode();
            filter.put("operator", "or");
            ArrayNode criteria = filter.putArray("criteria");
            ids.forEach(id -> criteria.addObject()
                    .put("fieldName", "id")
                    .put("operator", "equals")
                    .put("value", id)
            );
        }
        // Replaces any list cached earlier for this type.
        getCache().setAllResults(typeCode, service.fetch(getFetchPath(typeCode), filter, RuntimeException::new));
    }

    public Iterable<ObjectNode> byBusinessKey(ObjectNode spec) {
        String type = spec.path("type").asText("");
        if (type.isEmpty()) {
            return Collections.emptyList();
        }
        return byBusinessKey(type, spec);
    }

    public Iterable<ObjectNode> byBusinessKey(String typeCode, ObjectNode spec) {
        if (typeCode == null) {
            return Collections.emptyList(); // No type code - no business key, the returned iterable is empty.
        }
        else {
            return byFields(typeCode, spec, getBusinessKeysFields(typeCode));
        }
    }

    public Iterable<ObjectNode> byFields(String typeCode, ObjectNode spec, Iterable<String> fields) {
        // A non-null iterator means the type is cached, even if nothing matches, so no request is
        // made.
        Iterator<ObjectNode> cached = cache.byFields(typeCode, spec, fields);
        if (cached != null) {
            // The Iterable hands out this one iterator each time, so its elements can be traversed
            // only once.
            return () -> cached;
        }

        ObjectNode andCriterion = spec.objectNode();
        andCriterion.put("operator", "and");
        ArrayNode criteria = andCriterion.putArray("criteria");
        fields.forEach(key -> {
            JsonNode value = spec.path(key);
            // For type LT with spec {uniqueName: "X"}, the filter is uniqueName equals "X",
            // validAfter isNull and simulationSet isNull.
            if (value.isMissingNode() || value.isNull()) {
                criteria.addObject()
                        .put("fieldName", key)
                        .put("operator", "isNull");
            }
            else {
                criteria.addObject()
                        .put("fieldName", key)
                        .put("operator", "equals")
                        .set("value", value);
            }
        });

        return service.fetch(getFetchPath(typeCode), andCriterion, RuntimeException::new);
    }

}
