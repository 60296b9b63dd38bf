/*
 * Writes pricing parameters (lookup tables), their column metadata and their data rows to the
 * remote service through PfxCommonService, and deletes whole tables by business key.
 * prepareLookupTable lazily loads the existing tables and folder tree once, then adds or updates
 * each incoming table and stamps the result with its target id. acceptMetadata and acceptData read
 * that id and compare the incoming list against what the server holds, adding, updating or
 * deleting each entry and recording the outcome under the table's processing markers. A
 * do-not-update marker set in prepareLookupTable makes both later steps return early. deleteData
 * uses a lighter initialisation that loads only the table list.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.Compatibility_3_8;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.PricingParameterConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.FoldField;
import net.galsazo.pckg.processing.element.FolderToNodeId;
import net.galsazo.pckg.processing.element.NodeIdToFolder;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.rest.transform.NormalizeFieldValueOptions;
import net.galsazo.pckg.rest.transform.NormalizeRangeData;
import net.galsazo.pckg.rest.transform.RestFieldValueOptions;
import net.galsazo.pckg.transform.TransformEntityAttribute;
import net.galsazo.pckg.transform.TransformPricingParameter;
import net.galsazo.pckg.utils.DeploymentUtils;

public class RestPricingParameterConsumer implements PricingParameterConsumer, DeleteConsumer {
    private static final String DO_NOT_UPDATE_FLAG = "doNotUpdate";

    private final PfxCommonService pfxService;
    /**
     * Server-side lookup tables keyed by business key, filled once by init (with folder paths) or
     * by initForDelete (raw).
     */
    private Map<BusinessKey, ObjectNode> existingLTs;
    private final RestPricingParameterSupplier supplier;
    private UnfoldField unfoldAttributeFields;
    private FoldField foldAttributeFields;
    /**
     * Doubles as the "already initialised" flag for both init and initForDelete; initForDelete
     * leaves it null, so a later init call still runs and replaces existingLTs.
     */
    private FolderToNodeId folderTransformation;
    private EntityLookup entityLookup;
    private NormalizeFieldValueOptions normalizeFieldValueOptions;

    private RestFieldValueOptions restFieldValueOptions;

    public RestPricingParameterConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.supplier = new RestPricingParameterSupplier(client);
    }

    /**
     * Runs its body only on the first call, so each element handed to prepareLookupTable after
     * that reuses the same maps. entityLookup is built before readMetaData because readMetaData
     * stores every fetched table in its cache. Tables sharing a business key are merged by
     * computePpWithPreferencesToAnActive.
     */
    private void init(ProcessingContext ctx) {
        if(folderTransformation == null) {
            var folders = StreamSupport.stream(supplier.readAllFolders().spliterator(), false).toList();
            var initMap = new HashMap<BusinessKey, ObjectNode>();
            entityLookup = EntityLookup.forConsumer(ctx, pfxService);
            var nodeIdToFolderTransformation = new NodeIdToFolder(folders);
            supplier.readMetaData(entityLookup)
                    .forEach(meta -> initMap.compute(
                            TransformPricingParameter.businessKey(meta),
                            computePpWithPreferencesToAnActive(nodeIdToFolderTransformation, meta)));
            folderTransformation = new FolderToNodeId(folders, pfxService, "add/LTT");
            existingLTs = initMap;
            foldAttributeFields = new FoldField(ctx, "fieldValueOptions", "labelTranslations");
            unfoldAttributeFields = foldAttributeFields.reverse();
            normalizeFieldValueOptions = new NormalizeFieldValueOptions(ctx, entityLookup);
            restFieldValueOptions = new RestFieldValueOptions(ctx, entityLookup);
        }
    }

    /**
     * Merge function for Map.compute, where previous is already folder-transformed. Example:
     * previous ACTIVE and new DRAFT keeps previous; previous DRAFT and new ACTIVE stores the
     * transformed new one. Two ACTIVE tables, or two non-active ones such as DRAFT and INACTIVE,
     * reach the throw.
     */
    private static BiFunction<BusinessKey, JsonNode, ObjectNode> computePpWithPreferencesToAnActive(NodeIdToFolder transformFolder, ObjectNode meta) {
        return (key, previous) -> {
            if (previous == null) {
                // first pricing parameter found for this business key
                return transformFolder.apply(meta);
            }

            var prevStatus = previous.path("status").asText();
            var newStatus = meta.path("status").asText();
            if(prevStatus.equals("ACTIVE") &&
                !prevStatus.equals(newStatus)){
                // if the previous value stored was the active pp and the new one is anything else: preferences go to the active pp
                return (ObjectNode) previous;
            }
            if(newStatus.equals("ACTIVE") &&
                    !prevStatus.equals(newStatus)) {
                // if the new value is the active pp: we always prefer it over previous pps with different status
                return transformFolder.apply(meta);
            }
            
            throw new IllegalStateException("Two pricing parameters with the same business key found. First: %n%s%nsecond: %s".formatted(previous, meta));
        };
    }

    @Override
    public Function<ObjectNode, ObjectNode> prepareLookupTable(ProcessingContext ctx) {
        // init is called per element, but only the first call loads anything. The existing table
        // is found by the business key of the raw input x, not of the folder-converted copy.
        return x -> {
            init(ctx);
            var in = folderTransformation.apply(x);
            var existing = existingLTs.get(TransformPricingParameter.businessKey(x));
            ObjectNode retVal;
            if(existing != null) {
                // The flag is written into the process markers so that acceptMetadata and
                // acceptData skip this table; the existing id still becomes the target id.
                if(ctx.isDoNotUpdate()) {
                    ctx.info(in, "will not be updated because do not update flag is set.");
                    ProcessingMarkers.setAction(in, ProcessingMarkers.Action.SKIP);
                    ProcessingMarkers.setTargetId(in, existing.get("id"));
                    ProcessingMarkers.processField(in).put(DO_NOT_UPDATE_FLAG, true);
                    return in;
                }
                Compatibility_3_8.PLASMA.accept(existing, in);
                DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, existing, in);
                // changedLTFields decides which fields are sent, comparing the existing server
                // object with the adjusted input.
                retVal = pfxService.update(
                        "lookuptablemanager.update",
                        existing,
                        in,
                        TransformPricingParameter::changedLTFields,
                        e -> new ProcessingException(in, "Unable to update pricing parameter", e));
            } else {
                retVal = pfxService.add(
                        "lookuptablemanager.add",
                        in,
                        e -> new ProcessingException(in, "Unable to create pricing parameter", e));
            }
            // Refreshes the lookup cache so that later lookups within the run see the added or
            // updated table.
            entityLookup.getCache().addOrUpdateEntry(retVal);
            // Sets the id that getLookupTableId reads in acceptMetadata and acceptData; this must
            // happen before cleanup strips fields.
            ProcessingMarkers.setTargetId(retVal, retVal.get("id"));
            retVal = RestPricingParameterSupplier.FETCH_cleanupLookupTable.apply(retVal);
            retVal = RemoveFields.SYSTEM.apply(retVal);
            return retVal;
        };
    }

    @Override
    public void acceptLookupTable(ProcessingContext ctx, ObjectNode meta) {
        // the lookup table itself is already handled in prepareLookupTable
    }

    /**
     * Long.MIN_VALUE serves as the "no usable id" sentinel, because asLong returns the default
     * when the marker is missing or not numeric.
     */
    private long getLookupTableId(ObjectNode lt) {
        long ltId = ProcessingMarkers.getTargetId(lt).asLong(Long.MIN_VALUE);
        if(ltId == Long.MIN_VALUE) {
            throw new IllegalStateException("Using wrong lt, no id found for %s".formatted(lt));
        }
        return ltId;
    }

    @Override
    public void acceptMetadata(ProcessingContext ctx, ObjectNode lt, List<ObjectNode> metadata) {
        if(metadata == null) {
            return;
        }
        // Set by prepareLookupTable for tables that exist and must not be updated.
        if(ProcessingMarkers.processField(lt).path(DO_NOT_UPDATE_FLAG).asBoolean()) {
            return;
        }
        
        var type = lt.path("type").asText(null);
        // MATRIX uses the MLTVM endpoints with marker key MATRIXMETA, and JSON uses JLTVM with
        // JSONMETA. A missing type becomes the text "null" and, like any other type, throws.
        switch (String.valueOf(type)) {
            case "MATRIX":
                acceptMetadata(ctx, lt, metadata, "MLTVM", "MATRIXMETA");
                break;
            case "JSON":
                acceptMetadata(ctx, lt, metadata, "JLTVM", "JSONMETA");
                break;
            default:
                throw new IllegalStateException("Unsupported table type '%s'".formatted(type));
        }
    }

    /**
     * Column metadata on both sides is keyed by fieldName. Blank names are dropped, and for
     * duplicates the first entry wins. Server entries are fetched in consumer form and unfolded,
     * so they compare field by field with the incoming ones.
     */
    private void acceptMetadata(ProcessingContext ctx, ObjectNode lt, List<ObjectNode> newValue, String objectType, String fieldName) {
        var ltId = getLookupTableId(lt);
        List<ObjectNode> oldValue = supplier.getMetadata(ctx, ltId, EntityLookup.forConsumer(ctx, pfxService), true, "fetch/" + objectType);
        Map<String, ObjectNode> oldMap = (oldValue != null ? oldValue : Collections.<ObjectNode>emptyList()).stream()
                .filter(o -> !o.path("fieldName").asText("").isEmpty())
                .map(unfoldAttributeFields)
                .collect(Collectors.toMap(o -> o.path("fieldName").asText(""), o -> o, (u, v) -> u, LinkedHashMap::new));
        Map<String, ObjectNode> newMap = newValue.stream()
                .filter(o -> !o.path("fieldName").asText("").isEmpty())
                .collect(Collectors.toMap(o -> o.path("fieldName").asText(""), o -> o, (u, v) -> u, LinkedHashMap::new));
        var markerNode = ProcessingMarkers.objectNode(ProcessingMarkers.processField(lt), fieldName);
        
        // If field names are swapped between columns we need to delete the old column before creating the others
        handleFieldNameSwap(oldValue, newValue, oldMap, lt, objectType, markerNode);
        for (var entry : newMap.entrySet()) {
            ObjectNode newVal = entry.getValue();
            // Removing matched entries leaves only the server columns that are absent from the
            // input; these are deleted after the loop.
            var oldVal = oldMap.remove(entry.getKey());
            ObjectNode retVal;
            newVal.put("lookupTableId", ltId);
            newVal= normalizeFieldValueOptions.apply(newVal);
            ProcessingMarkers.processField(newVal);
            if(oldVal == null) {
                // Field value options are converted and the attribute fields folded only for the
                // request; pfxService.add receives the folded form.
                retVal = foldAttributeFields
                        .applyFolded(restFieldValueOptions.apply(newVal), folded ->
                            pfxService.add(
                                    "add/" + objectType,
                                    folded,
                                    e -> new ProcessingException(lt, "Unable to create lookup meta data for column %s".formatted(entry.getKey()), e))
                        );
            } else {
                DeploymentUtils.ignoreUserGroupFieldsIfNeeded(ctx, oldVal, newVal);
                retVal = pfxService.update(
                        "update/" + objectType,
                        oldVal,
                        newVal,
                        (o,n) -> foldAttributeFields.apply(restFieldValueOptions.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n))),
                        e -> new ProcessingException(lt, "Unable to update lookup meta data for column %s".formatted(entry.getKey()), e));
            }
            // Records the action and typedId returned by the service under this column's name in
            // the table's marker node.
            var markerEntry = markerNode.putObject(entry.getKey());
            ProcessingMarkers.setAction(markerEntry, ProcessingMarkers.getAction(retVal));
            var typedId = retVal.path("typedId");
            if(!typedId.isMissingNode()) { markerEntry.set("typedId", typedId); }
        }
        for (var entry : oldMap.entrySet()) {
            deleteMetadata(entry.getKey(), entry.getValue(), objectType, lt, markerNode);
        }
    }

    /**
     * If field names are swapped between columns, we cannot use update directly, we need to delete the column first
     * If for example "name" field is swapped between "label A" and "label B"
     * Before the swap:
     * {
     *   fieldName: "name",
     *   label: "label A"
     * }
     * {
     *   fieldName: "bioAvatar",
     *   label: "label B"
     * }
     *
     * The target state (after swap):
     * {
     *   fieldName: "name",
     *   label: "label B"
     * }
     * {
     *   fieldName: "bioAvatar",
     *   label: "label A"
     * }
     * Updating the fieldName of "label B" to "name" directly would fail.
     *
     * So we need to delete the column with fieldName "name" first
     * And then it will be created with the correct fieldName
     */

    private void handleFieldNameSwap(List<ObjectNode> oldValue, List<ObjectNode> newValue, Map<String, ObjectNode> oldMap, ObjectNode lt, String objectType, ObjectNode markerNode) {
        // Maps each old label to its fieldName; for a duplicate label the first entry wins. A null
        // oldValue yields an empty map.
        final var labelToFieldName = Optional.ofNullable(oldValue)
                .map(value -> value.stream().collect(Collectors.toMap(item -> item.path("label").asText(), item -> item.path("fieldName").asText(), (u, v) -> u)))
                .orElse(Collections.emptyMap());

        // Example: old columns are {name, label A} and {bioAvatar, label B}, and new columns are
        // {name, label B} and {bioAvatar, label A}. For label B the old fieldName is bioAvatar,
        // which differs from name, so bioAvatar is deleted. For label A the old fieldName is name,
        // which is also deleted. Both columns are then added fresh by the main loop.
        newValue.forEach(newVal -> {
            var newLabel = newVal.path("label").asText();
            var newFieldName = newVal.path("fieldName").asText();

            var oldFieldName = labelToFieldName.get(newLabel);
            // The containsKey check stops a column already deleted by an earlier swap from being
            // deleted twice.
            if (oldFieldName != null && !oldFieldName.equals(newFieldName) && oldMap.containsKey(oldFieldName)) {
                deleteMetadata(oldFieldName, oldMap.get(oldFieldName), objectType, lt, markerNode);
                oldMap.remove(oldFieldName);
            }
        });
    }

    /**
     * Deletes one server column and records the returned action and typedId under its fieldName,
     * in the same form as add and update.
     */
    private void deleteMetadata(String fieldName, ObjectNode value, String objectType, ObjectNode lt, ObjectNode markerNode) {
        this.foldAttributeFields.apply(value);
        var retVal = pfxService.delete(
                "delete/" + objectType,
                value,
                e -> new ProcessingException(lt, "Unable to delete matrix lookup meta data for: %s".formatted(fieldName), e));

        var markerEntry = markerNode.putObject(fieldName);
        ProcessingMarkers.setAction(markerEntry, ProcessingMarkers.getAction(retVal));
        var typedId = retVal.path("typedId");
        if(!typedId.isMissingNode()) { markerEntry.set("typedId", typedId); }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode lt, List<ObjectNode> data) {
        if(data == null) {
            return;
        }
        if(ProcessingMarkers.processField(lt).path(DO_NOT_UPDATE_FLAG).asBoolean()) {
            return;
        }
        // Rows are fetched from the service and then matched against the input by business key;
        // for RANGE tables the key comes from the numeric range fields.
        var ltId = getLookupTableId(lt);
        var type = lt.path("type").asText(null);
        var isRange = "RANGE".equals(type);
        List<String> dataKeyFields = TransformPricingParameter.getDataKeyFields(type, lt);
        List<String> dataFields = TransformPricingParameter.getDataFields(type, lt, data);
        Iterable<ObjectNode> oldIterable = pfxService.fetch(
                "lookuptablemanager.fetch/" + ltId,
                e -> new ProcessingException(lt, "Unable to get %s data".formatted(type), e));
        Map<BusinessKey, ObjectNode> oldMap = dataToMap(oldIterable, dataKeyFields, isRange);
        var newMap = dataToMap(data, dataKeyFields, isRange);
        var markerNode = ProcessingMarkers.objectNode(ProcessingMarkers.processField(lt), "DATA");
        for (var entry : newMap.entrySet()) {
            // Removing matches leaves only server rows missing from the input, which the second
            // loop deletes.
            var oldVal = oldMap.remove(entry.getKey());
            var newVal = entry.getValue();
            ProcessingMarkers.processField(newVal);
            ObjectNode retVal;
            if(oldVal == null) {
                retVal = pfxService.add(
                        "lookuptablemanager.add/" + ltId,
                        newVal,
                        e -> new ProcessingException(lt, "Unable to create data keyed by %s".formatted(entry.getKey()), e));
            } else {
                retVal = pfxService.update(
                        "lookuptablemanager.update/" + ltId,
                        oldVal,
                        newVal,
                        (o, n) -> NormalizeRangeData.INSTANCE.apply(TransformPricingParameter.changedFieldsAsText(o, n, dataFields)),
                        e -> new ProcessingException(lt, "Unable to update data keyed by %s".formatted(entry.getKey()), e));
            }
            var markerEntry = markerNode.putObject(entry.getKey().toString());
            ProcessingMarkers.setAction(markerEntry, ProcessingMarkers.getAction(retVal));
            var typedId = retVal.path("typedId");
            if(!typedId.isMissingNode()) { markerEntry.set("typedId", typedId); }
        }
        for (var entry: oldMap.entrySet()) {
            var retVal = pfxService.delete(
                    "lookuptablemanager.delete",
                    entry.getValue(),
                    e -> new ProcessingException(lt, "Unable to delete data keyed by %s".formatted(entry.getKey()), e));
            var markerEntry = markerNode.putObject(entry.getKey().toString());
            ProcessingMarkers.setAction(markerEntry, ProcessingMarkers.getAction(retVal));
            var typedId = retVal.path("typedId");
            if(!typedId.isMissingNode()) { markerEntry.set("typedId", typedId); }
        }
    }

    /**
     * Builds an insertion-ordered map of rows keyed by their business key. If two rows share a
     * key, the later one replaces the earlier.
     */
    private Map<BusinessKey, ObjectNode> dataToMap(Iterable<ObjectNode> data, List<String> dataKeyFields, boolean isRange) {
        var retVal = new LinkedHashMap<BusinessKey, ObjectNode>();
        data.forEach(x -> {
            var builder = new BusinessKeyBuilder(dataKeyFields.size());
            if (isRange) {
                for (String s : TransformPricingParameter.LIST_KEYS_RANGE) {
                    // A missing range field defaults to "0". Text that is not numeric makes new
                    // BigDecimal throw NumberFormatException.
                    String val = x.path(s).asText("0");
                    var bigDecimal = new BigDecimal(val);
                    // Stripping trailing zeros makes "10.50" and "10.5" both become 10.5, so
                    // server and input rows match. The normalised value is also written back into
                    // the row.
                    x.set(s, DecimalNode.valueOf(bigDecimal.stripTrailingZeros()));
                    builder.addOptional(s, bigDecimal.stripTrailingZeros());
                }
            } else {
                for (String s : dataKeyFields) {
                    var val = x.path(s).asText(null);
                    builder.addOptional(s, val);
                }
            }
            // For RANGE tables the name field is removed from every row, including server rows,
            // before they are compared.
            if(isRange) { x.remove("name"); }
            retVal.put(builder.build(), x);
        });

        return retVal;
    }

    /**
     * Loads only the table list, with no folder conversion, and only if init has not already
     * filled existingLTs.
     */
    private void initForDelete() {
        if(folderTransformation == null) {
            var existingLTs = new HashMap<BusinessKey, ObjectNode>();
            for (var meta : pfxService.fetch("fetch/LT", e -> new ProcessingException(getClass().getSimpleName(), "Failed to fetch lookup tables!", e))) {
                existingLTs.put(TransformPricingParameter.businessKey(meta), meta);
            }
            this.existingLTs = existingLTs;
        }
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        initForDelete();
        var businessKey = TransformPricingParameter.businessKey(obj);
        var existing = existingLTs.get(businessKey);
        // Returns true once a delete has been issued for a matching table, and false when no
        // server table has this business key.
        if(existing != null) {
            pfxService.delete(
                    "lookuptablemanager.delete",
                    existing,
                    new MapAuthorizationFailure(
                            e -> new ProcessingException(getClass().getSimpleName(), "Unable to delete pricing parameter: " + businessKey, e)
                    )
            );
            return true;
        }
        return false;
    }
}
