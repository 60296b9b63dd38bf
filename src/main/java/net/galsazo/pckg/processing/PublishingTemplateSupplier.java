/*
 * Supplies publishing templates: metadata rows for a code, and the document file in a requested
 * output format, streamed into a FileDownloadHandler that the caller gives.
 */
package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.FileDownloadHandler;

public interface PublishingTemplateSupplier extends BasicSupplier {
    Iterable<ObjectNode> getTemplatesMetadata(ProcessingContext context,
            String code);

    void getTemplateDocument(ProcessingContext context, String templateId, String outputFormat, FileDownloadHandler fileDownloadHandler);

    @Override
    default Iterable<ObjectNode> getData(ProcessingContext context) {
        // The generic data feed is the metadata lookup called with a null code.
        return getTemplatesMetadata(context, null);
    }
}
