/*
 * Synchronizes rebate agreement template attribute metadata by binding the steps of the generic
 * RestAttributeConsumer to RATM endpoints on the inherited pfxService. Fetch, create and update
 * each make one call, and any failure becomes a ProcessingException. Delete differs: one server
 * refusal is downgraded to a warning on the ProcessingContext, so that attribute is left in place
 * and the run goes on. The base class chooses which of these steps runs for each attribute.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxClientException;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformEntityAttribute;

public class RestRebateAgreementTemplateAttributeConsumer extends RestAttributeConsumer {

    public RestRebateAgreementTemplateAttributeConsumer(PfxClient client) {
        super(client);
    }

    /**
     * Gets every existing template attribute at once. Errors name this class because no entry is
     * at fault.
     */
    @Override
    protected Iterable<ObjectNode> fetchAttributes(ProcessingContext ctx, ObjectNode attrsNode) {
        return pfxService.fetch("fetch/RATM",
                e -> new ProcessingException(
                        getClass().getSimpleName(),
                        "Failed to get list of rebate agreement template attributes!",
                        e
                )
        );
    }

    @Override
    protected ObjectNode createAttribute(ProcessingContext ctx, ObjectNode restValue, Map.Entry<String, ObjectNode> entry) {
        // Posts the converted value, with the entry used only to describe the failure.
        return pfxService.add("add/RATM", restValue, e -> new ProcessingException(
                entry.getValue(),
                "Unable to create rebate agreement template attribute meta for %s".formatted(entry.getKey()),
                e)
        );
    }

    @Override
    protected ObjectNode updateAttribute(ProcessingContext ctx, ObjectNode oldVal, ObjectNode newVal, Map.Entry<String, ObjectNode> entry, UnaryOperator<ObjectNode> transformToRestValue) {
        // Sends only the fields that changedAttributeMetaFields reports as different, after they
        // pass through transformToRestValue.
        return pfxService.update("update/RATM",
                oldVal,
                newVal,
                (o, n) -> transformToRestValue.apply(TransformEntityAttribute.changedAttributeMetaFields(o, n)),
                e -> new ProcessingException(
                        entry.getValue(),
                        "Unable to update rebate agreement template attribute meta for %s".formatted(entry.getKey()),
                        e
                )
        );
    }

    @Override
    protected ObjectNode deleteAttribute(ProcessingContext ctx, ObjectNode value, Map.Entry<String, ObjectNode> entry) {
        // This mapper either returns a ProcessingException or returns null. Null is returned for
        // exactly one refusal case, and then no exception object is produced for that failure.
        return pfxService.delete("delete/RATM"
                , value
                , e -> {
                    // Only a PfxClientException carries the HTTP status and server message. Any
                    // other failure goes straight to the ProcessingException at the end.
                    if (e instanceof PfxClientException exception) {
                        // Both conditions must hold. A 403 with other message text, or this
                        // message text with another status, still becomes a ProcessingException.
                        if ((exception.getHttpStatus() == 403) &&
                                e.getMessage().contains("REBATEAGREEMENTTEMPLATEATTRIBUTEMETA_REMOVE")) {
                            // attribute refused for removal by the server: warn and skip instead of failing
                            ctx.warn(getClass().getSimpleName(),
                                    "Impossible to delete rebate agreement template attribute '%s'. %s"
                                            .formatted(entry.getKey(), exception.getServerMessage()),
                                    null);
                            // The warning is logged with a null cause, and the server's own
                            // message is put into the warning text instead.
                            return null;
                        }
                    }
                    return new ProcessingException(
                            entry.getValue(),
                            "Unable to delete rebate agreement template attribute meta for: %s".formatted(entry.getKey()),
                            e
                    );
                }
        );
    }
}
