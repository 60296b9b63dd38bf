/*
 * Reads preferences over REST, either all of them or those picked by a "singleItemFilter" node in
 * the context, and turns each into an output node. getData picks the API paths and the filters
 * from that node, fetches every response into one list, and passes each preference through the
 * filters and the shared setup chain built in the constructor. remapPreference then rewrites
 * preference types that embed a database instance id so they carry the instance's business key
 * instead. It finds those types through getInstancePreference and resolves the instances through
 * the EntityLookup. In shallow mode the lookup cache is filled per database type in one pass
 * before any remapping.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.processing.element.OptionalChaining;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.SetupSourceId;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformModelClass;
import net.galsazo.pckg.transform.TransformPriceGrid;
import net.galsazo.pckg.transform.descriptor.PreferenceTypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptors;

/**
 * Reads preferences via REST API.
 */
public class RestPreferenceSupplier implements BasicSupplier {
    /**
     * Returns null for any preference whose areGlobal field is missing or not true, so only global
     * preferences reach the later steps.
     */
    private static final Function<ObjectNode, ObjectNode> ONLY_GLOBAL_PREFERENCES = new OptionalChaining<>(pref -> {
        if (!pref.path("areGlobal").asBoolean()) {
            return null;
        }
        return pref;
    });

    /**
     * Tried in this order by getInstancePreference, and the first match wins. For example,
     * "PricingSimpleValues123" matches the first entry, giving dbType "LT" and instance id "123".
     * The entries act as prototypes: apply returns a new object that holds the instance id.
     */
    private static final List<Function<String, PreferenceForId>> PREFERENCE_INSTANCE_EXTRACTORS = Arrays.asList(
            new PreferenceForId("PricingSimpleValues", "LT", TypeDescriptors.PRICING_PARAMETER),
            new PreferenceForId("PricingRangeValues", "LT", TypeDescriptors.PRICING_PARAMETER),
            new PreferenceForId("PricingMatrixValues", "LT", TypeDescriptors.PRICING_PARAMETER),
            new PreferenceForId("PricingJsonValues", "LT", TypeDescriptors.PRICING_PARAMETER),
            new RebateRecordsPreference(),
            new CompensationRecordsPreference(),
            new ModelClassPreference(),
            new PreferenceForId("PriceGridItems", "PG", TransformPriceGrid.DESCRIPTOR)
    );
    private static final String PREFERENCES_FETCH_URL = "fetch/PREF";
    /**
     * Combined with "/" and a REST preference type to fetch the items of a single preference type.
     */
    private static final String PREFERENCES_SINGLE_ITEM_FETCH_URL = "prefmanager.fetchAll";
    private static final String REBATE_RECORDS = "RebateRecords";
    private static final String COMPENSATION_RECORDS = "CompensationRecords";

    private final PfxCommonService pfxService;
    private final EntityLookup entityLookup;
    /**
     * Shared by every getData call. It runs the global-only check, the source id setup and the
     * removal of system fields, in that order.
     */
    private final Function<ObjectNode,ObjectNode> transformObjectSetup;

    public RestPreferenceSupplier(PfxClient client) {
        pfxService = client.getCommonService();
        // The global-only check comes first, so non-global preferences are dropped before any
        // source id or field work is done on them.
        transformObjectSetup = ONLY_GLOBAL_PREFERENCES
                .andThen(SetupSourceId.fromTypedId(client.getBaseUrl()))
                .andThen(RemoveFields.SYSTEM);
        entityLookup = new EntityLookup(pfxService);
    }

    /**
     * Returns null when no extractor matches. The type must not be null because apply calls
     * startsWith on it, so callers pass asText("").
     */
    static PreferenceForId getInstancePreference(String preferenceType) {
        PreferenceForId retVal = null;
        for (Function<String, PreferenceForId> e : PREFERENCE_INSTANCE_EXTRACTORS) {
            retVal = e.apply(preferenceType);
            if (retVal != null) {
                break;
            }
        }
        return retVal;
    }

    /**
     * Changes pref in place and also returns it. It is left as is when its type is not recognized
     * or when the lookup finds no entity. For example, "RebateRecords42" is looked up as ("RRS",
     * "42"). The type becomes "RebateRecords" followed by that entity's business key, and the key
     * itself is stored as "instance".
     */
    private ObjectNode remapPreference(ObjectNode pref) {
        PreferenceForId id = getInstancePreference(pref.path("preferenceType").asText(""));

        if (id != null) {
            ObjectNode target = entityLookup.byTypedId(id.dbType, id.instanceId);
            if (target != null) {
                // Retarget the preference type to use business identifier
                pref.put("preferenceType", id.translateToName(target));

                // add instance specifier
                pref.set("instance", entityLookup.businessKey(target));
            }
        }
        return pref;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        // Default when there is no filter: a single call that returns all preferences.
        List<String> apiPaths = Collections.singletonList(PREFERENCES_FETCH_URL);
        ObjectNode target = (ObjectNode) ctx.get("singleItemFilter");
        String preferenceId = null;
        String preferenceTypePrefix = null;
        String preferenceTypeDetectPart = null;

        // With a filter there are three cases. A "Preference" transformation keeps one preference
        // by typed id. Rebate and compensation records filter by type prefix, and model classes
        // filter by a part of the type. Any other type is fetched through its own endpoint.
        if (target != null) {
            String sourceId = ProcessingMarkers.getSourceId(target).asText();
            if ("Preference".equals(ProcessingMarkers.getTransformationType(target))) {
                // returns list of all preferences with particular ID.
                if (sourceId != null)
                    preferenceId = sourceId;
            } else {
                // An empty list means the filter names no preference type, so a warning is logged
                // and nothing is fetched.
                List<String> restPreferenceTypes = PreferenceTypeDescriptor.getRestPreferenceTypes(target);
                if (restPreferenceTypes.isEmpty()) {
                    ctx.warn(getClass().getSimpleName(), "No results returned! Unable to extract preference type from single item filter %s".formatted(target), null);
                    return Collections.emptyList();
                }
                if (restPreferenceTypes.contains(REBATE_RECORDS))
                    preferenceTypePrefix = REBATE_RECORDS;
                else if (restPreferenceTypes.contains(COMPENSATION_RECORDS))
                    preferenceTypePrefix = COMPENSATION_RECORDS;
                else if (isModelClassPreference(target))
                    preferenceTypeDetectPart = restPreferenceTypes.get(0);
                else {
                    // Must run before the fetch so that lookup-table preferences can be resolved
                    // from the cache when they are remapped.
                    processLookupTableIfNeeded(target, sourceId, restPreferenceTypes);
                    // One endpoint per type, for example "PricingSimpleValues123" gives
                    // "prefmanager.fetchAll/PricingSimpleValues123".
                    apiPaths = restPreferenceTypes.stream().map(t -> PREFERENCES_SINGLE_ITEM_FETCH_URL + "/" + t).collect(Collectors.toList());
                }
            }
        }

        // Every path is fetched at once and the results are merged into one list. Fetch failures
        // therefore surface here, and the list can be iterated more than once. One handler reports
        // an error to the context, and the other builds a ProcessingException.
        Iterable<ObjectNode> it = apiPaths.stream()
                .map(apiPath -> pfxService.get(apiPath, new MapAuthorizationFailure(
                        e -> ctx.error(getClass().getSimpleName(), "Insufficient permissions to fetch preferences!", e),
                        e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch preferences", e))))
                .map(i -> StreamSupport.stream(i.spliterator(), false).collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // The typed-id case returns a lazy view. It remaps each item as it is iterated and skips
        // the shallow cache filling below.
        if (preferenceId != null) {
            // keep only the preference with the requested typed id
            var before = preferenceTypedIdFilter(preferenceId);
            return () -> new TransformingIterator<>(it.iterator(), new OptionalChaining<>(before).andThen(transformObjectSetup).andThen(this::remapPreference));
        }

        // Effectively final copies for the lambda below. A null value turns its filter into the
        // identity.
        String prefix = preferenceTypePrefix;
        String detectPart = preferenceTypeDetectPart;
        List<ObjectNode> retVal = new ArrayList<>();

        // The prefix filter, the contains filter and then the setup chain.
        Iterable<ObjectNode> data = () -> new TransformingIterator<>(
                it.iterator(),
                preferenceTypePrefixFilter(prefix).andThen(preferenceTypeContainsFilter(detectPart)).andThen(transformObjectSetup));
        // Materialized so the shallow cache filling can scan every preference before any is
        // remapped.
        data.forEach(retVal::add);

        // We have to remap preferences to use different preference names.
        // @see PREFERENCE_INSTANCE_EXTRACTORS for the exact types we want to translate instance IDs
        if (ctx.isShallow()) {

            // filling cache with data for shallow mode to avoid individual calls for each preference
            Map<String, List<Long>> typesToFetch = new HashMap<>();

            // Groups instance ids by database type, for example {"LT": [123, 124]}. Long.parseLong
            // requires each extracted instance id to be a decimal number and otherwise throws
            // NumberFormatException.
            retVal.forEach(pref -> {
                PreferenceForId id = getInstancePreference(pref.path("preferenceType").asText(""));
                if (id != null) {
                    typesToFetch.computeIfAbsent(id.dbType, (_x) -> new ArrayList<>()).add(Long.parseLong(id.instanceId));
                }
            });

            // One bulk load per database type fills the lookup cache, so remapPreference needs no
            // call per preference.
            typesToFetch.forEach((key, value) -> entityLookup.feedCache(key, value, ctx.objectMapper()));
        }
        // The return value is ignored because remapPreference changes each node in place.
        retVal.forEach(this::remapPreference);
        return retVal;
    }

    private static boolean isModelClassPreference(ObjectNode target) {
        return ProcessingMarkers.getTypeCode(target).asText().equals("MC");
    }

    /**
     * Only filters with type code "LT" are seeded. The typed id is rebuilt as sourceId + ".LT",
     * for example "77" gives "77.LT". One cache entry is added per preference type, each on a deep
     * copy so target itself is not changed.
     */
    private void processLookupTableIfNeeded(ObjectNode target, String sourceId, List<String> restPreferenceTypes) {
        if (sourceId != null) {
            String typeCode = ProcessingMarkers.getTypeCode(target).asText("");
            if ("LT".equals(typeCode)) {
                // we need to add LT back to the sourceId
                String typedId = sourceId + "." + typeCode;

                // seed the lookup cache with the lookup table for each preference type
                restPreferenceTypes.forEach(t -> entityLookup.getCache().addOrUpdateEntry(target.deepCopy().put("typedId", typedId).put("preferenceType", t)));
            }
        }
    }

    /**
     * A null prefix gives an identity step. Otherwise nodes whose preferenceType does not start
     * with the prefix become null.
     */
    private OptionalChaining<ObjectNode, ObjectNode> preferenceTypePrefixFilter(String prefix) {
        if (prefix == null) {
            return new OptionalChaining<>(Function.identity());
        }
        return new OptionalChaining<>(x -> x.path("preferenceType").asText("").startsWith(prefix) ? x : null);
    }

    private OptionalChaining<ObjectNode, ObjectNode> preferenceTypeContainsFilter(String valueToDetect) {
        if (valueToDetect == null) {
            return new OptionalChaining<>(Function.identity());
        }
        return new OptionalChaining<>(x -> x.path("preferenceType").asText("").contains(valueToDetect) ? x : null);
    }

    /**
     * The requested source id is compared with the typed id form "<id>.PREF", for example "5"
     * matches "5.PREF".
     */
    private Function<ObjectNode, ObjectNode> preferenceTypedIdFilter(String sourceId) {
        String typedId = sourceId + ".PREF";
        return x -> x.path("typedId").asText().equals(typedId) ? x : null;
    }

    /**
     * Acts as a matcher and also as its result. Prototypes hold only the prefix, the database type
     * and the descriptor, and apply returns a copy with instanceId set to the rest of the type
     * string.
     */
    static class PreferenceForId implements Function<String, PreferenceForId> {
        String valueToDetect;
        String dbType;
        String instanceId;
        TypeDescriptor descriptor;

        PreferenceForId(String valueToDetect, String dbType, TypeDescriptor descriptor) {
            this.valueToDetect = valueToDetect;
            this.dbType = dbType;
            this.descriptor = descriptor;
        }

        /**
         * Copies through withoutInstance, so subclasses return a copy of their own class.
         */
        PreferenceForId withInstance(String instanceId) {
            PreferenceForId retVal = withoutInstance();
            retVal.instanceId = instanceId;
            return retVal;
        }

        PreferenceForId withoutInstance() {
            return new PreferenceForId(valueToDetect, dbType, descriptor);
        }

        @Override
        public PreferenceForId apply(String spec) {

            // For example, prefix "PriceGridItems" and spec "PriceGridItems9" give instanceId "9".
            // A spec without the prefix gives null.
            if (spec.startsWith(valueToDetect)) {
                return withInstance(spec.substring(valueToDetect.length()));
            }
            return null;
        }

        BusinessKey businessKey(ObjectNode node) {
            return descriptor.businessKey(node);
        }

        /**
         * Returns the part of typedId before the first '.', for example "123.LT" gives "123". A
         * typedId without a '.' makes substring throw.
         */
        String databaseId(ObjectNode node) {
            String typedId = node.path("typedId").asText();
            return typedId.substring(0, typedId.indexOf('.'));
        }

        /**
         * The prefix followed by the entity's business key, for example "RebateRecords" +
         * "MyLabel".
         */
        String translateToName(ObjectNode target) {
            return valueToDetect + businessKey(target).toString();
        }

        String translateToTypedId(ObjectNode matching) {
            return valueToDetect + databaseId(matching);
        }
    }

    /**
     * Rebate record sets are looked up with database type "RRS" and identified by their label.
     */
    static class RebateRecordsPreference extends PreferenceForId {
        public RebateRecordsPreference() {
            super(REBATE_RECORDS, "RRS", TypeDescriptor.builder("RebateRecordSet")
                    .addBusinessKeyElement("label", false)
                    .build());
        }

        /**
         * Keeps copies made by withInstance of this subclass.
         */
        @Override
        PreferenceForId withoutInstance() {
            return new RebateRecordsPreference();
        }
    }

    /**
     * Compensation record sets are looked up with database type "CORS" and identified by their
     * label.
     */
    static class CompensationRecordsPreference extends PreferenceForId {
        public CompensationRecordsPreference() {
            super(COMPENSATION_RECORDS, "CORS", TypeDescriptor.builder("CompensationRecordSet")
                    .addBusinessKeyElement("label", false)
                    .build());
        }

        @Override
        PreferenceForId withoutInstance() {
            return new CompensationRecordsPreference();
        }
    }

    /**
     * Here the marker sits inside the type rather than at its start. The instance id comes before
     * the last ".MC_", and the suffix runs from that marker to the end.
     */
    static class ModelClassPreference extends PreferenceForId {
        private String suffix;

        public ModelClassPreference() {
            super(".MC_", "MC", TransformModelClass.DESCRIPTOR);
        }

        public ModelClassPreference(String suffix) {
            this();
            this.suffix = suffix;
        }

        @Override
        PreferenceForId withoutInstance() {
            return new ModelClassPreference(suffix);
        }

        @Override
        public PreferenceForId apply(String spec) {

            // For example, "123.MC_Foo" gives instanceId "123" and suffix ".MC_Foo". lastIndexOf
            // keeps any earlier ".MC_" in the instance part.
            if (spec.contains(valueToDetect)) {
                int indexOf = spec.lastIndexOf(valueToDetect);
                suffix = spec.substring(indexOf);
                return withInstance(spec.substring(0, indexOf));
            }
            return null;
        }

        @Override
        String translateToName(ObjectNode target) {
            // The business key comes first and the suffix is added to it, for example key +
            // ".MC_Foo".
            return businessKey(target).toString() + suffix;
        }

        @Override
        String translateToTypedId(ObjectNode matching) {
            return databaseId(matching) + suffix;
        }
    }
}
