/*
 * Saves publishing template metadata and uploads template documents, grouped by template type. For
 * each type, existingItems holds the full list of templates: it is filled from the supplier the
 * first time a type is needed, and afterwards replaced by the templates array of each save or
 * delete response. A metadata save sends the whole list for the type, with the new entry merged in
 * by name and sorted by name. acceptTemplateMetadata must run before acceptTemplateDocument for
 * the same metadata, because the SKIP marker it sets under do-not-update is what suppresses the
 * upload.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.FileDownloadHandler;
import net.galsazo.pckg.client.okhttp.FileUploadProvider;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.PublishingTemplateConsumer;
import net.galsazo.pckg.transform.TransformPublishingTemplate;

public class RestPublishingTemplateConsumer implements PublishingTemplateConsumer, DeleteConsumer {

    private final PfxCommonService pfxService;
    private final RestPublishingTemplateSupplier supplier;
    /**
     * Maps a template type to that type's template list as last known, and is shared by save,
     * delete and lookups.
     */
    private final Map<String, ArrayNode> existingItems = new HashMap<>();

    public RestPublishingTemplateConsumer(PfxClient client) {
        this.pfxService = client.getCommonService();
        this.supplier = new RestPublishingTemplateSupplier(this.pfxService);
    }

    /**
     * The server list is fetched on every call. When the type is already cached, computeIfAbsent
     * keeps the cached array and the fresh one is discarded.
     */
    private ArrayNode getExistingTemplatesMetadata(ProcessingContext ctx, String templateType) {
        var templatesArrayNode = ctx.objectMapper().createArrayNode();
        this.supplier.fetchTemplatesMetadata(ctx, templateType)
                .forEachRemaining(templatesArrayNode::add);

        // Once fetched, templates are cached to keep in-memory state
        return this.existingItems.computeIfAbsent(templateType, t -> templatesArrayNode);
    }

    @Override
    public void acceptTemplateMetadata(ProcessingContext ctx, ObjectNode metadata) {
        var templateType = TransformPublishingTemplate.templateType(metadata);
        var templateName = metadata.path("name").asText(null);
        // A missing type or name is reported as a warning, and the record is skipped without a
        // server call.
        if (templateType == null || templateName == null) {
            ctx.warn(metadata, TransformPublishingTemplate.businessKey(metadata), "Invalid template metadata.", null);
            return;
        }

        var existingTemplates = this.getExistingTemplatesMetadata(ctx, templateType);
        var existingTemplate = findExistingTemplate(existingTemplates, templateName);

        // Create a full save request out of (partial) new metadata and cached existing templates
        var request = ctx.objectMapper().createObjectNode();
        var templates = request.putArray("templates");
        // Works on a copy so that markers set on metadata below stay on the caller's node. The
        // process field, __TYPE and the incoming templateInputType are not sent, so a new template
        // is saved with no templateInputType at all.
        var templateNode = metadata.deepCopy();
        ProcessingMarkers.removeProcessField(templateNode);
        templateNode.remove("__TYPE");
        templateNode.remove("templateInputType");

        // Non-object entries of the cached list are dropped from the request.
        var templateStream = StreamSupport.stream(existingTemplates.spliterator(), false)
                .filter(JsonNode::isObject);
        if (existingTemplate != null) {
            // Under do-not-update the existing template is left as is: metadata is marked SKIP
            // with the existing id as its target, and nothing is saved.
            if (ctx.isDoNotUpdate()) {
                ctx.info(metadata, TransformPublishingTemplate.businessKey(metadata),
                        "will not be updated because do not update flag is set.");
                ProcessingMarkers.setAction(metadata, ProcessingMarkers.Action.SKIP);
                ProcessingMarkers.setTargetId(metadata, existingTemplate.path("id").asText(null));
                return;
            }

            // Template of a same name already exists on server - pass its ID and its old templateInputType
            // to replace its contents.
            Optional.ofNullable(existingTemplate.path("id").asText(null))
                    .ifPresent(id -> templateNode.put("id", id));

            Optional.ofNullable(existingTemplate.path("templateInputType").asText(null))
                    .ifPresent(type -> templateNode.put("templateInputType", type));

            // Filter the existing one with the same name (possibly with different ID) out.
            templateStream = templateStream.filter(n -> !templateName.equals(n.path("name").asText(null)));
        }

        // Names are compared as text, with a missing name read as an empty string, so such entries
        // sort first.
        Stream.concat(templateStream, Stream.of(templateNode))
                .sorted(Comparator.comparing(o -> o.path("name").asText()))
                .forEach(templates::add);

        // Template type is passed through the URL path; only the "templates" array of the response is used.
        var response = this.pfxService.add("configurationmanager.savetemplates/" + templateType, request,
                e -> new ProcessingException(metadata, "Failed to save template metadata", e));

        // The response's array becomes the cached list, so the next save for this type builds on
        // what the server returned.
        this.updateCachedTemplates(response, templateType);
    }

    /**
     * A linear scan that returns the first element whose name equals templateName, or null if none
     * matches; an element without a name reads as an empty string.
     */
    private JsonNode findExistingTemplate(ArrayNode existingTemplates, String templateName) {
        var iter = existingTemplates.elements();
        while (iter.hasNext()) {
            var elem = iter.next();
            if (templateName.equals(elem.path("name").asText())) {
                return elem;
            }
        }
        return null;
    }

    /**
     * Replaces the cache entry for the type with the response's templates array itself, not a copy
     * of it.
     */
    private void updateCachedTemplates(ObjectNode apiResponse, String templateType) {
        var templatesNode = apiResponse.path("templates");
        if (!templatesNode.isArray()) {
            // This should never happen
            throw new ProcessingException(apiResponse, "Unexpected API response.", null);
        }

        this.existingItems.put(templateType, (ArrayNode) templatesNode);
    }

    @Override
    public FileDownloadHandler acceptTemplateDocument(ProcessingContext ctx, ObjectNode metadata) {
        var templateType = TransformPublishingTemplate.templateType(metadata);
        var templateName = metadata.path("name").asText(null);
        if (templateType == null || templateName == null) {
            ctx.warn(metadata, TransformPublishingTemplate.businessKey(metadata), "Invalid template metadata.", null);
            return (f, i) -> {};
        }

        // With do-not-update set and an existing template, which acceptTemplateMetadata marked
        // SKIP, no document is uploaded and a no-op handler is returned.
        if (ProcessingMarkers.getAction(metadata) == ProcessingMarkers.Action.SKIP && ctx.isDoNotUpdate()) {
            ctx.info(metadata, TransformPublishingTemplate.businessKey(metadata),
                    "will not be updated because do not update flag is set.");
            return (f, i) -> {};
        }

        return (filename, dataStream) -> {
            // The slot is requested outside the try, so if requesting it fails there is no slot to
            // delete. Once a slot is obtained, the finally block deletes it whether the upload
            // succeeds or throws.
            String slotId = getUploadSlotId();

            try {
                // Type and slot id go in the path, and the template name is passed in the
                // parameter map; the document is sent under the field name "filename".
                this.pfxService.upload("configurationmanager.uploadtemplate/" + templateType + "/" + slotId,
                        Collections.singletonMap("templateName", templateName), //NOSONAR
                        new TemplateDocumentUploadProvider(dataStream, filename),
                        e -> new ProcessingException(metadata, "Failed to upload template document.", e));
            } finally {
                // Delete the upload slot once the upload is done.
                deleteUploadSlot(slotId);
            }
        };
    }

    /**
     * Only the first element of the response is read. An empty response makes next() throw
     * NoSuchElementException, and a non-text id is rejected.
     */
    private String getUploadSlotId() {
        var resp = this.pfxService.get("uploadmanager.newuploadslot",
                e -> new ProcessingException(this.getClass().getSimpleName(), "Failed to request new upload slot.", e));
        var idNode = resp.iterator().next().path("id");
        if (!idNode.isTextual()) {
            // This should never happen.
            throw new ProcessingException(this.getClass().getSimpleName(), "Unexpected API response.", null);
        }
        return idNode.asText();
    }

    /**
     * Uses a GET request, and its response is not read.
     */
    private void deleteUploadSlot(String slotId) {
        this.pfxService.get("uploadmanager.deleteslot/" + slotId,
                e -> new ProcessingException(this.getClass().getSimpleName(), "Failed to delete upload slot.", e));
    }

    /**
     * Returns false for invalid metadata or when no template of that name is in the list for its
     * type. It returns true after the delete request, and the first response element's templates
     * array becomes the new cache entry.
     */
    @Override
    public boolean deleteData(ProcessingContext ctx, ObjectNode templateMetadata) {
        var templateType = TransformPublishingTemplate.templateType(templateMetadata);
        var templateName = templateMetadata.path("name").asText(null);
        if (templateType == null || templateName == null) {
            ctx.warn(templateMetadata, TransformPublishingTemplate.businessKey(templateMetadata),
                    "Invalid template metadata.", null);
            return false;
        }

        var existingTemplates = this.getExistingTemplatesMetadata(ctx, templateType);
        var existingTemplate = findExistingTemplate(existingTemplates, templateName);
        if (existingTemplate == null) {
            // Does not exist
            return false;
        }

        var response = this.pfxService.get("configurationmanager.deletetemplate/%s?templateName=%s"
                        .formatted(templateType, RestPublishingTemplateSupplier.encodeTemplateName(templateName)),
                e -> new ProcessingException(this.getClass().getSimpleName(), "Failed to delete publishing template.", e));
        updateCachedTemplates(response.iterator().next(), templateType);
        return true;
    }

    /**
     * Adapts the supplied stream and file name to FileUploadProvider for a single upload.
     */
    private static class TemplateDocumentUploadProvider implements FileUploadProvider {

        private final InputStream inputStream;
        private final String filename;

        public TemplateDocumentUploadProvider(InputStream inputStream, String filename) {
            this.inputStream = inputStream;
            this.filename = filename;
        }

        @Override
        public String getFieldName() {
            return "filename";
        }

        @Override
        public String getFilename() {
            return this.filename;
        }

        @Override
        public byte[] getData() {
            try {
                return ByteStreams.toByteArray(inputStream);
            } catch (IOException e) {
                throw new ProcessingException(filename, "Error occurred while reading template data.", e);
            }
        }

        /**
         * Maps the extension after the last dot, case-insensitively, to a media type. "Offer.DOCX"
         * gives the Word document type, while "report.", "report" or an unlisted extension such as
         * "pdf" give null.
         */
        @Override
        public String getMediaType() {
            if (filename == null) {
                return null;
            }
            // Only these document types are recognized
            int idx = filename.lastIndexOf('.');
            if (idx == -1 || idx >= filename.length() - 1) {
                return null;
            }
            switch (filename.substring(idx + 1).toLowerCase()) {
                case "docx":
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                case "xlsx":
                    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                case "xlsm":
                    return "application/vnd.ms-excel.sheet.macroEnabled.12";
                default:
                    return null;
            }
        }
    }
}
