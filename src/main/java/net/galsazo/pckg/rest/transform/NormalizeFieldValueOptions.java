/*
 * Rewrites an item's fieldValueOptions so that a fetchUrl naming a lookup table or datamart source
 * by id becomes a business key stored under fetchUrl_target. apply first turns a JSON-text value
 * into an object. Then, when an EntityLookup was given, normalize cuts the id out of the url, and
 * setBusinessKey resolves it and rewrites the options. The static normalizeFetchUrlFileId methods
 * reach the same shape without a lookup by parsing the key from a PricingParameter/ reference.
 */
package net.galsazo.pckg.rest.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.TransformElement;
import net.galsazo.pckg.rest.EntityLookup;
import net.galsazo.pckg.transform.descriptor.BusinessKeyElementDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptors;
import net.galsazo.pckg.utils.BusinessKeyUtils;

public class NormalizeFieldValueOptions extends TransformElement {
    public static final String PROPERTY_NAME = "fieldValueOptions";
    public static final String PREFIX_LOOKUPTABLEMANAGER_FETCH_URL = "lookuptablemanager.fetch/";
    public static final String PREFIX_DATAMART_FETCH_URL = "datamart.fetch/";
    public static final String PROP_META_KEY_PREFIX = "metaKeyPrefix";
    public static final String PROP_META_KEY_PREFIX_IS_TARGET = PROP_META_KEY_PREFIX + "_is_fetchUrl_target";
    public static final String PROP_FETCH_URL = "fetchUrl";
    public static final String PROP_FETCH_URL_TARGET = PROP_FETCH_URL + "_target";
    public static final String PROP_FETCH_URL_TYPE = PROP_FETCH_URL + "_type";
    private static final String ADDITIONAL_QUERY_PARAMS = "?onConflict=validationError&isc_dataFormat=json";
    private final ProcessingContext ctx;
    /**
     * Maps a type code and an id to a business key, or to null on a miss; it is itself null
     * without an EntityLookup, which limits apply to unfolding text.
     */
    private final BiFunction<String, String, ObjectNode> mapId;

    public NormalizeFieldValueOptions(ProcessingContext ctx, EntityLookup entityLookup) {
        this(ctx, entityLookup == null ? null : (typeCode, id) -> Optional.ofNullable(entityLookup.byTypedId(typeCode, id))
                .map(n -> entityLookup.businessKey(n, false))
                .orElse(null));
    }

    private NormalizeFieldValueOptions(ProcessingContext ctx, BiFunction<String, String, ObjectNode> mapId) {
        this.ctx = ctx;
        this.mapId = mapId;
    }

    @Override
    public ObjectNode apply(ObjectNode jsonNode) {
        JsonNode propNode = jsonNode.get(PROPERTY_NAME);

        if (propNode != null) {
            // Some items serialize "fieldValueOptions" as a JSON string, others as an object
            if (propNode.isTextual()) {
                // unfold the field
                String value = propNode.textValue();
                // Only text starting with a brace is parsed; on a parse failure a warning is
                // logged and propNode stays textual, so the isObject check below skips
                // normalization.
                if (value.startsWith("{")) {
                    try {
                        propNode = ctx.objectMapper().readTree(value);
                        jsonNode.set(PROPERTY_NAME, propNode);
                    } catch (IOException e) {
                        ctx.warn(jsonNode, BusinessKeyUtils.getBusinessKey(jsonNode), "Unable to unfold field %s!".formatted(PROPERTY_NAME), e);
                    }
                }
            }

            if (mapId != null && propNode.isObject()) {
                normalize((ObjectNode) propNode, jsonNode);
            }
        }

        return jsonNode;
    }

    private void normalize(ObjectNode fieldValueOptions, ObjectNode jsonNode) {
        JsonNode fetchUrlNode = fieldValueOptions.path(PROP_FETCH_URL);
        String fetchUrl = fetchUrlNode.asText();
        if (fetchUrl.startsWith(PREFIX_LOOKUPTABLEMANAGER_FETCH_URL)) {
            // For example
            // "lookuptablemanager.fetch/42?onConflict=validationError&isc_dataFormat=json" yields
            // id "42", looked up as LT.
            String sourceId = fetchUrl.substring(PREFIX_LOOKUPTABLEMANAGER_FETCH_URL.length()).replace(ADDITIONAL_QUERY_PARAMS, "");
            setBusinessKey(sourceId, fieldValueOptions, jsonNode, "LT", fetchUrl);
        }

        if (fetchUrl.startsWith(PREFIX_DATAMART_FETCH_URL)) {
            // For example "datamart.fetch/7.DMDS" yields id "7", looked up as DMDS; the two
            // prefixes exclude each other, so at most one branch runs.
            String sourceId = fetchUrl.substring(PREFIX_DATAMART_FETCH_URL.length()).replace(".DMDS", "").replace(ADDITIONAL_QUERY_PARAMS, "");
            setBusinessKey(sourceId, fieldValueOptions, jsonNode, "DMDS", fetchUrl);
        }
    }

    private void setBusinessKey(String sourceId, ObjectNode fieldValueOptions, ObjectNode jsonNode, String typeCode, String fetchUrl) {
        ObjectNode businessKey = mapId.apply(typeCode, sourceId);

        // On a miss fetchUrl stays in place, and only a warning naming the url and the extracted
        // id is emitted.
        if (businessKey != null) {
            setBusinessKey(sourceId, fieldValueOptions, businessKey, typeCode);
        } else {
            ctx.warn(jsonNode, BusinessKeyUtils.getBusinessKey(jsonNode),
                    String.format("Attribute metadata references pricing parameter or datasource identifier (in %1$s: '%2$s'), but a pricing parameter/datasource with id=%3$s cannot be found!",
                            PROP_FETCH_URL, fetchUrl, sourceId), null);
        }
    }

    private static void setBusinessKey(String fetchUrlPPId, ObjectNode fieldValueOptions, ObjectNode businessKey, String typeCode) {
        // The type code is written into the key itself, so the attached target records which kind
        // of source it names.
        businessKey.put(PROP_FETCH_URL_TYPE, typeCode);
        fieldValueOptions.set(PROP_FETCH_URL_TARGET, businessKey);
        fieldValueOptions.remove(PROP_FETCH_URL);
        // A metaKeyPrefix equal to the id is removed, and the flag
        // metaKeyPrefix_is_fetchUrl_target is set to true in its place; a different or absent
        // prefix stays.
        if (fetchUrlPPId.equals(fieldValueOptions.path(PROP_META_KEY_PREFIX).asText(""))) {
            fieldValueOptions.put(PROP_META_KEY_PREFIX_IS_TARGET, true);
            fieldValueOptions.remove(PROP_META_KEY_PREFIX);
        }
    }

    /**
     * Normalize file field value options in a single node (without access to the entity lookup for pricing parameters).
     * A lookup table fetchUrl is replaced by a business key in the fetchUrl_target section.
     *
     * @return true if normalization was successful
     */
    public static boolean normalizeFetchUrlFileId(ObjectNode fieldValueOptions) {
        JsonNode fetchUrlNode = fieldValueOptions.path(PROP_FETCH_URL);
        String fetchUrl = fetchUrlNode.asText();

        if (fetchUrl.startsWith(PREFIX_LOOKUPTABLEMANAGER_FETCH_URL)) {
            // The remainder after the prefix is passed on whole, so it must itself start with
            // PricingParameter/ for a true result.
            return normalizeFetchUrlFileId(fetchUrl.substring(PREFIX_LOOKUPTABLEMANAGER_FETCH_URL.length()), fieldValueOptions);
        } else {
            return false;
        }
    }


    /**
     * Normalize file field value options in a single node (without access to the entity lookup for pricing parameters).
     * The "PricingParameter/..." reference is parsed into a business key in the fetchUrl_target section.
     *
     * @return true if normalization was successful
     */
    public static boolean normalizeFetchUrlFileId(String fetchUrlPPId, ObjectNode fieldValueOptions) {
        if (!fetchUrlPPId.startsWith("PricingParameter/")) {
            return false;
        }
        String idString = fetchUrlPPId.substring("PricingParameter/".length());
        // For example "PricingParameter/A+B" splits into "A" and "B"; trailing empty parts are
        // dropped by String.split.
        String[] parts = idString.split("(?<!%5C)\\+"); // split by '+', but not '%5C+'
        List<BusinessKeyElementDescriptor> props = TypeDescriptors.get("PricingParameter").businessKeyDescriptor();

        ObjectNode businessKey = fieldValueOptions.objectNode();
        for (int i = 0; i < props.size(); i++) {
            BusinessKeyElementDescriptor partDesc = props.get(i);
            // Parts are matched to descriptor elements by position: with three elements and parts
            // "A" and "B", the third value is null, which fails only when that element is
            // required.
            String value = i < parts.length ? parts[i] : null; // parts may not contain all props (because trailing null values are usually omitted)
            if (value == null && partDesc.isRequired()) {
                // no value while it is required
                return false;
            }
            if (value != null) {
                // we want to keep the escaped '+'
                value = BusinessKey.fromFileName(value).replace("\\+", "+"); // unescape %<hex> escape sequences
            }
            // A missing optional part is stored as JSON null, so the key has one entry per
            // descriptor element.
            businessKey.put(partDesc.getName(), value);
        }
        // The key is tagged LT like the lookup path, and the full PricingParameter/ reference is
        // what any metaKeyPrefix is compared against.
        setBusinessKey(fetchUrlPPId, fieldValueOptions, businessKey, "LT");
        return true;
    }

}
