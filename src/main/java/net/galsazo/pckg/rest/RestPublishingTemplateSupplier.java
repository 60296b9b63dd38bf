/*
 * Reads publishing templates out of advanced property records whose uniqueName starts with
 * "publishingTemplates_", with the rest of the name being the template type. A type is kept only
 * if it is a calculation logic name or a built-in type code, and, when one is requested, only if
 * it equals that type. Each template is tagged with its type in __TYPE, cleaned of system and null
 * fields, and marked with the template transformation type. Template documents are downloaded in
 * two steps: a download URL is requested first, then the file behind it is streamed to the
 * caller's handler.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.FileDownloadHandler;
import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.PublishingTemplateSupplier;
import net.galsazo.pckg.processing.element.IgnoreNullValues;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.processing.element.UnfoldField;
import net.galsazo.pckg.rest.transform.MapAuthorizationFailure;
import net.galsazo.pckg.transform.TransformPublishingTemplate;

public class RestPublishingTemplateSupplier implements PublishingTemplateSupplier {

    /**
     * Removes system fields, then fields with null values.
     */
    private static final Function<ObjectNode, ObjectNode> FIELD_TRANSFORMATION = RemoveFields.SYSTEM
            .andThen(IgnoreNullValues.INSTANCE);

    private final PfxCommonService pfxService;

    public RestPublishingTemplateSupplier(PfxClient client) {
        this(client.getCommonService());
    }

    /**
     * Lets the consumer build a supplier on its own service instance.
     */
    RestPublishingTemplateSupplier(PfxCommonService pfxService) {
        this.pfxService = pfxService;
    }

    @Override
    public Iterable<ObjectNode> getTemplatesMetadata(ProcessingContext ctx, String singleItemTemplateTypeCode) {
        return BasicSupplier.toIterable(fetchTemplatesMetadata(ctx, singleItemTemplateTypeCode));
    }

    /**
     * Builds the full list eagerly before returning; the consumer calls this directly to fill its
     * per-type cache.
     */
    Iterator<ObjectNode> fetchTemplatesMetadata(ProcessingContext ctx, String singleItemTemplateTypeCode) {
        var advancedProperties = this.pfxService.get("fetch/AP",
                exceptionMapper(ctx, "Insufficient permissions to fetch publishing templates!",
                        "Unable to fetch publishing templates."));

        // Valid template types are calculation logic names plus the built-in type codes
        var validTypes = getCalculationLogics(ctx);
        // getCalculationLogics returns a fresh set on each call, so adding the built-in codes
        // changes nothing shared.
        validTypes.addAll(TransformPublishingTemplate.PublishingTemplateType.getTypeCodes());

        var templates = new ArrayList<ObjectNode>();
        StreamSupport.stream(advancedProperties.spliterator(), false)
                .filter(RestPublishingTemplateSupplier::isPublishingTemplate)
                .map(a -> new UnfoldField(ctx, "value").apply(a)).forEach(a -> {
                    // For example, "publishingTemplates_Quote" gives the type "Quote".
                    String detectedType = a.path("uniqueName").asText().replace("publishingTemplates_", "");
                    if (shouldSkipPublishingTemplate(singleItemTemplateTypeCode, validTypes, detectedType)) {
                        return;
                    }
                    // When the value object has no "templates" array, withArray adds an empty one,
                    // so such a record contributes no templates.
                    ArrayNode templatesForType = (ArrayNode) a.path("value").withArray("templates");
                    templatesForType.forEach(template ->
                            templates.add(transformPublishingTemplate(detectedType, template)));
                });

        return templates.iterator();
    }

    /**
     * Changes the template in place and returns it. The id is read first and written back after
     * the field transformation, so it is always present in the result, as an empty string when the
     * source had none; the transformation's return value is not used.
     */
    private static ObjectNode transformPublishingTemplate(String detectedType, JsonNode template) {
        var item = (ObjectNode) template;
        item.put("__TYPE", detectedType);

        var id = item.path("id").asText();
        FIELD_TRANSFORMATION.apply(item);
        ProcessingMarkers.setTransformationType(item, TransformPublishingTemplate.DESCRIPTOR.getName());
        item.put("id", id);
        return item;
    }

    private static boolean isPublishingTemplate(ObjectNode a) {
        return a.path("uniqueName").asText().startsWith("publishingTemplates_");
    }

    /**
     * Skips a type that is not valid, or, when a single type code is given, any other type. With
     * code "Quote", "Invoice" is skipped; with a null code, only validity counts.
     */
    private static boolean shouldSkipPublishingTemplate(String singleItemTemplateTypeCode,
                                                        Set<String> validTypes, String detectedType) {
        return !validTypes.contains(detectedType) ||
                Optional.ofNullable(singleItemTemplateTypeCode)
                        .map(s -> !s.equals(detectedType)).orElse(false);
    }

    private Set<String> getCalculationLogics(ProcessingContext ctx) {
        var formulas = this.pfxService.fetch("fetch/F",
                exceptionMapper(ctx, "Insufficient permissions to download list of calculation logics!",
                        "Unable to fetch calculation logics."));
        // A formula without a uniqueName adds null to the set.
        return StreamSupport.stream(formulas.spliterator(), false)
                .map(f -> f.path("uniqueName").asText(null))
                .collect(Collectors.toSet());
    }

    @Override
    public void getTemplateDocument(ProcessingContext ctx, String templateTypeCode, String templateName,
                                    FileDownloadHandler downloadHandler) {
        var it = this.pfxService.get("configurationmanager.gettemplatedownloadurl/"
                + templateTypeCode + "?templateName="
                + encodeTemplateName(templateName),
                exceptionMapper(ctx, "Insufficient permissions to get template document download URL!",
                        "Unable to fetch template document download URL."));

        // The returned item is a single object holding the download URL in its "url" field.
        var url = it.iterator().next().path("url");
        // With no url field, a warning is logged and the handler is never called.
        if (url.isMissingNode()) {
            ctx.warn(this.getClass().getSimpleName(), "Missing download URL in API response " +
                    "data (type: %s, name: %s).".formatted(templateTypeCode, templateName), null);
            return;
        }

        // Strip leading slashes from the download URL to get a relative path
        var downloadPath = url.asText().replaceFirst("^/+", "");

        // For example, a url of "//files/t.docx" is downloaded from the path "files/t.docx".
        this.pfxService.download(downloadPath, downloadHandler,
                exceptionMapper(ctx, "Insufficient permissions to download template document!",
                        "Unable to fetch template document data."));
    }

    /**
     * Encodes a template name for a query string, a space as %20, so names with '&', '#' or '+'
     * reach the server whole.
     */
    static String encodeTemplateName(String templateName) {
        // For example, "Price List&Co" becomes "Price%20List%26Co".
        return URLEncoder.encode(templateName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Builds the mapper handed to each call: MapAuthorizationFailure chooses between a ctx.error
     * report with the permission message and a ProcessingException with the general message.
     */
    private Function<Exception, RuntimeException> exceptionMapper(ProcessingContext ctx,
                                                                  String authFailureMessage, String failureMessage) {
        return new MapAuthorizationFailure(
                e -> ctx.error(this.getClass().getSimpleName(), authFailureMessage, e),
                e -> new ProcessingException(this.getClass().getSimpleName(), failureMessage, e)
        );
    }
}
