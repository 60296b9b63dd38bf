/*
 * Writes a locale's overridden translations to the server and resets them on delete. acceptData
 * gathers key and overriddenValue pairs from localeData, builds a message payload and posts it to
 * the save command for that locale. deleteData posts one reset command for the locale.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public class RestInternationalizationConsumer implements BasicConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;

    public RestInternationalizationConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        String localeLanguage = obj.path("localeLanguage").asText();

        // Entries whose overriddenValue is missing or null are dropped; a repeated key keeps the
        // value seen last.
        Map<String, String> currentData = StreamSupport.stream(obj.path("localeData").spliterator(), false)
                .filter(i -> i.path("overriddenValue").asText(null) != null)
                .collect(HashMap<String, String>::new, (m, v)-> m.put(v.path("key").asText(), v.path("overriddenValue").asText(null)), HashMap::putAll);
        // With no overrides, no request is sent.
        if (currentData.isEmpty()) {
            // Nothing to import
            return;
        }

        ArrayNode messages = ctx.objectMapper().createArrayNode();
        // Each message is a two-element array, for example ["greeting", "Hi"].
        currentData.forEach((k, v) -> messages.add(ctx.objectMapper().createArrayNode().add(k).add(v)));
        ObjectNode data = ctx.objectMapper().createObjectNode();
        data.put("partitionWideOverride", true);
        // Resulting shape: {"partitionWideOverride": true, "messages": {"messages": [["greeting",
        // "Hi"]]}}.
        data.set("messages", ctx.objectMapper().createObjectNode().set("messages", messages));

        pfxService.post("i18nmanager.save?dataLocale=" + localeLanguage, data, e -> new ProcessingException(data, "Unable to save internationalization", e));
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode obj) {
        String localeLanguage = obj.path("localeLanguage").asText();

        pfxService.post("i18nmanager.delete/true?dataLocale=" + localeLanguage, null, e -> new ProcessingException(obj, "Unable to reset internationalization", e));
        // Returns true regardless of the response.
        return true;
    }

}
