/*
 * Receives publishing templates in two parts: the metadata as JSON, and the document content
 * through a FileDownloadHandler that this consumer returns. Generic data goes to the metadata
 * path.
 */
package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.client.okhttp.FileDownloadHandler;

public interface PublishingTemplateConsumer extends BasicConsumer {
    void acceptTemplateMetadata(ProcessingContext context, ObjectNode data);

    FileDownloadHandler acceptTemplateDocument(ProcessingContext context, ObjectNode data);

    @Override
    default void acceptData(ProcessingContext context, ObjectNode data) {
        acceptTemplateMetadata(context, data);
    }
}
