/*
 * Writes message-template settings to the server through the configurationmanager.set endpoint,
 * one setting per item. On the first call it loads the current settings through
 * RestMessageTemplateSupplier.getSettings and uses them as the baseline. acceptData compares each
 * item's value with that baseline to choose create, update, delete or skip. deleteData clears a
 * setting by posting null content. Item keys become setting names by adding the msgTemplate_
 * prefix, except languagesForMsgTemplates, which keeps its name.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers.Action;

import static net.galsazo.pckg.processing.ProcessingMarkers.setAction;
import static net.galsazo.pckg.processing.ProcessingMarkers.setTargetId;

public class RestMessageTemplateConsumer implements BasicConsumer, DeleteConsumer {
    protected PfxCommonService pfxService;
    /**
     * Maps each setting name to its current value. It is loaded on the first call, reused for
     * every later item, and not refreshed after writes.
     */
    private JsonNode existingItems = null;

    public RestMessageTemplateConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    private void init(ProcessingContext ctx) {
        if (existingItems == null) {
            existingItems = new RestMessageTemplateSupplier(pfxService).getSettings(ctx, true);
        }
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);

        String itemKey = item.path("key").asText(null);
        // For example, key welcome_de becomes the setting msgTemplate_welcome_de.
        String key = "languagesForMsgTemplates".equals(itemKey) ? itemKey : "msgTemplate_" + itemKey;
        String value = item.path("value").asText(null);
        // A missing setting and a JSON null both read as null here, and getAction treats null as
        // "does not exist".
        String existingValue = existingItems.path(key).asText(null);
        Action action = getAction(ctx, existingValue, value);
        // A DELETE result also goes through this post: the value is null, so content is sent as
        // JSON null, which is the same request deleteData makes.
        if (action != Action.SKIP) {
            ObjectNode request = ctx.objectMapper().createObjectNode();
            request.put("content", value);
            pfxService.post(
                    "configurationmanager.set/" + key,
                    request,
                    e -> new ProcessingException(item, "Unable to update configuration '%s'!".formatted(key), e));
        }
        setAction(item, action);
        setTargetId(item, key);
    }

    /**
     * With no existing value the result is CREATE, or SKIP when the new value is also null. With
     * an existing value it is DELETE for a null new value, SKIP when the values are equal, and
     * UPDATE otherwise. When doNotUpdate is set, any item whose setting already exists is skipped,
     * deletes included.
     */
    private static Action getAction(ProcessingContext ctx, String existingValue, String value) {
        Action action;
        if (existingValue == null) {
            action = value == null ? Action.SKIP : Action.CREATE;
        } else {
            action = value == null ? Action.DELETE :
                    existingValue.equals(value) ? Action.SKIP : Action.UPDATE;

            if(ctx.isDoNotUpdate()){
                action = Action.SKIP;
            }
        }
        return action;
    }

    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode item) {
        init(ctx);

        String itemKey = item.path("key").asText(null);
        setTargetId(item, itemKey);
        String key = "languagesForMsgTemplates".equals(itemKey) ? itemKey : "msgTemplate_" + itemKey;
        String existingValue = existingItems.path(key).asText(null);
        if (existingValue == null) {
            return false;
        }
        ObjectNode request = ctx.objectMapper().createObjectNode();
        request.putNull("content");
        pfxService.post(
                "configurationmanager.set/" + key,
                request,
                e -> new ProcessingException(item, "Unable to delete configuration '%s'!".formatted(key), e));
        return true;
    }
}
