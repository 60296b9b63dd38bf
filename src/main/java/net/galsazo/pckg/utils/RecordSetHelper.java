/*
 * Reads and creates record sets through the common service. fillRecordSetsByType streams every
 * record set of a type to a consumer as an id and label pair, and it rejects rows with a
 * non-numeric id or an empty label. createRecordSet adds a set by label and returns its id, or -1
 * when creation is forbidden. A 403 response sets a flag in the context's processing map, so later
 * calls return -1 without sending a request. Any other failure surfaces as a ProcessingException.
 */
package net.galsazo.pckg.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.BiConsumer;

import net.galsazo.pckg.client.okhttp.PfxClientException;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

import org.apache.commons.lang3.StringUtils;

public final class RecordSetHelper {
    private RecordSetHelper() {
        //NOP
    }
    
    public static void fillRecordSetsByType(PfxCommonService pfxService, BiConsumer<Long, String> consumer, String typeCode) {
        Iterable<ObjectNode> fetch = pfxService.fetch("fetch/" + typeCode, e -> new ProcessingException(
            RecordSetHelper.class.getSimpleName(), "Failed to get record sets!", e));

        for (ObjectNode o : fetch) {
            // isNumber is false for a missing id and for a numeric string, and either case stops
            // the whole fill with IllegalStateException.
            if (!o.path("id").isNumber()) {
                throw new IllegalStateException("Unknown id in %s: %s".formatted(typeCode, o));
            }
            String label = o.path("label").asText();
            if (StringUtils.isEmpty(label)) {
                throw new IllegalStateException("Unexpected label in %s: %s".formatted(typeCode, o));
            }
            consumer.accept(o.path("id").asLong(), label);
        }
    }
    
    public static long createRecordSet(PfxCommonService pfxService, ProcessingContext ctx, String recordSetName, String recordSetTypeCode) {
        ObjectNode toCreate = ctx.objectMapper().createObjectNode().put("label", recordSetName);
        // The info message is logged even when creation is already known to be forbidden.
        ctx.info(toCreate, "No record set %s found, going to create new one".formatted(recordSetName));
        
        // Once set by an earlier 403, this flag short-circuits every later call that shares the
        // same processing map.
        if (Boolean.TRUE.equals(ctx.processingMap().get("RRS_createForbidden"))) {
            return -1;
        }
        
        try {
            ObjectNode result = pfxService.add("add/" + recordSetTypeCode, toCreate, e -> {
                ctx.warn(toCreate, "Failed to create record set %s".formatted(recordSetName), e);
                // A 403 is turned into UnsupportedOperationException so the catch below can tell
                // it apart from other failures. Other failures propagate as ProcessingException.
                if (e instanceof PfxClientException exception && exception.getHttpStatus() == 403) {
                    throw new UnsupportedOperationException();
                } else {
                    throw new ProcessingException(RecordSetHelper.class.getSimpleName(), "Failed to create %s!".formatted(recordSetTypeCode), e);
                }
            });
            return result.get("id").asLong();
        } catch (UnsupportedOperationException e) {
            // Records the refusal so later calls do not repeat the request.
            ctx.processingMap().put("RRS_createForbidden", Boolean.TRUE);
            return -1;
        }
    }
}
