/*
 * Reads message-template settings from the server, either the full set or a single setting when
 * the context carries a single-item filter. getSettings returns one JSON object that maps setting
 * names to values, and the consumer also calls it to load its baseline. getData turns that object
 * into one item per setting, sorted by name. The full set is requested in a single getMultiple
 * call whose names depend on the locales that getCurrentLocales reads first.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.transform.descriptor.MessageTemplateKeys;

public class RestMessageTemplateSupplier implements BasicSupplier {
    protected PfxCommonService pfxService;

    public RestMessageTemplateSupplier(PfxClient client) {
        this(client.getCommonService());
    }

    public RestMessageTemplateSupplier(PfxCommonService pfxService) {
        this.pfxService = pfxService;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        JsonNode settings = getSettings(ctx, true);
        ArrayList<Map.Entry<String, JsonNode>> entries = Lists.newArrayList(settings.fields());
        // Sorting by setting name keeps the item order stable, whatever order the server returns
        // the fields in.
        entries.sort(Map.Entry.comparingByKey());
        // Each call to iterator() walks the same sorted list again, so the Iterable can be
        // consumed more than once without fetching again.
        return () -> new TransformingIterator<>(entries.iterator(), field -> {
            ObjectNode item = ctx.objectMapper().createObjectNode();
            String configKey = field.getKey();
            String key = configKey;
            if (key.startsWith("msgTemplate_")) {
                // msgTemplate_welcome_de yields the key welcome_de; names without the prefix, such
                // as languagesForMsgTemplates, are kept whole.
                key = key.substring("msgTemplate_".length());
            }
            item.put("key", key);
            item.put("value", field.getValue().asText(null));
            ProcessingMarkers.setSourceId(item, configKey, "CONFIG_MSGTMPL");
            ProcessingMarkers.setSupplierId(item, pfxService.getBaseUrl());
            return item;
        });
    }

    /**
     * Returns an object that maps setting names to values. In single-item mode it holds only that
     * one setting, and includeLanguagesForMsgTemplates is not used.
     */
    public JsonNode getSettings(ProcessingContext ctx, boolean includeLanguagesForMsgTemplates) {
        String singleItemId = getSingleItemId(ctx);
        if (singleItemId != null) {
            String key, value;
            if ("languagesForMsgTemplates".equals(singleItemId)) {
                key = singleItemId;
                value = pfxService.post("configurationmanager.get/" + key, null, e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch configuration '%s'".formatted(key), e))
                        .path("response").path("data").path(0).asText(null);
                // When the server holds no value, the locale list defaults to en and de.
                if (value == null) {
                    value = "{\"languages\":[\"en\",\"de\"]}";
                }
            } else {
                key = "msgTemplate_" + singleItemId;
                value = getValue(key);
                if (value == null) {
                    // Replaces everything after the last underscore with en, so
                    // msgTemplate_welcome_de becomes msgTemplate_welcome_en. An id with no
                    // underscore falls back to the prefix's own underscore and gives
                    // msgTemplate_en.
                    String enKey = key.substring(0, key.lastIndexOf('_') + 1) + "en";
                    value = getValue(enKey);
                }
            }
            // A value that is still null after both lookups is stored as JSON null under the key.
            return ctx.objectMapper().createObjectNode().put(key, value);
        } else {
            ObjectNode request = ctx.objectMapper().createObjectNode();
            ArrayNode idsToFetch = request.putArray("settingsNames");
            MessageTemplateKeys.getAllRestKeys(getCurrentLocales(ctx), includeLanguagesForMsgTemplates).forEach(idsToFetch::add);

            JsonNode response = pfxService.post("configurationmanager.getMultiple", request, e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch message templates", e));
            // The whole name-to-value object is the first element of response.data; a missing path
            // yields a missing node, not null.
            return response.path("response").path("data").path(0);
        }
    }

    /**
     * Asks for the stored value first. Only when that is absent or null does orElseGet make the
     * second call, for the server default.
     */
    private String getValue(String key) {
        return Optional.ofNullable(pfxService.post("configurationmanager.get/" + key, null, e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch message template '%s'".formatted(key), e))
                .path("response").path("data").path(0).asText(null))
                .orElseGet(() -> pfxService.post("configurationmanager.getdefault/" + key, null, e -> new ProcessingException(this.getClass().getSimpleName(), "Unable to fetch message template '%s'".formatted(key), e))
                        .path("response").path("data").path(0).asText(null));
    }

    /**
     * Single-item mode is on only when the context holds an ObjectNode under singleItemFilter; its
     * key field is the unprefixed template name.
     */
    private String getSingleItemId(ProcessingContext ctx) {
        Object item = ctx.get("singleItemFilter");
        if (item instanceof ObjectNode node) {
            return node.path("key").asText(null);
        }
        return null;
    }

    /**
     * Returns an empty list when the fetch yields no rows or the stored JSON cannot be parsed; a
     * parse failure is reported through ctx.error rather than thrown.
     */
    private List<String> getCurrentLocales(ProcessingContext ctx) {
        String fetchPath = "configurationmanager.get/languagesForMsgTemplates";
        Iterator<ObjectNode> fetch = pfxService.fetch(fetchPath, e-> new ProcessingException(this.getClass().getSimpleName(), "Failed to get available message template locales!", e)).iterator();
        List<String> retVal = new ArrayList<>();
        if (fetch.hasNext()) {
            String value = fetch.next().path("value").asText(null);
            if (value == null) {
                value = "{\"languages\":[\"en\",\"de\"]}";
            }
            try {
                JsonNode localeConfig = ctx.objectMapper().readTree(value);

                for (JsonNode localeNode : localeConfig.path("languages")) {
                    // Empty and null entries are dropped, so ["en", "", null] yields only en.
                    String locale = localeNode.asText("");
                    if (!locale.isEmpty()) {
                        retVal.add(locale);
                    }
                }
            } catch (IOException e) {
                ctx.error(value, "Unable to deserialize configuration of message template locales!", e);
            }
        }
        return retVal;
    }

}
