/*
 * Small helpers for packaging items. parseItemId reads the numeric id from a typedId,
 * urlEncodeProperty gives a URL-safe form of one property, and shouldSkipValidationErrorException
 * decides whether a failure may be passed over.
 */
package net.galsazo.pckg.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.galsazo.pckg.client.okhttp.PfxClientException;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public final class PackagingUtils {

    private PackagingUtils() {
        // nothing here
    }

    public static Long parseItemId(ObjectNode item) {
        // Takes the text before the first dot, so a typedId of "42.P" gives 42. A missing typedId
        // or a non-numeric prefix throws NumberFormatException.
        return Long.valueOf(item.path("typedId").asText().split("\\.")[0]);
    }

    public static String urlEncodeProperty(ObjectNode item, String propertyName) {
        try {
            // Uses form encoding, so spaces become "+". A missing property encodes as the empty
            // string.
            return URLEncoder.encode(
                item.path(propertyName).asText(),
                StandardCharsets.UTF_8.toString()
            );
        } catch (UnsupportedEncodingException e) {
            throw new ProcessingException(
                PackagingUtils.class.getSimpleName(),
                "Unable to url encode path",
                e
            );
        }
    }

    public static boolean shouldSkipValidationErrorException(ProcessingContext ctx,
                                                             Exception e) {
        // Only the direct cause is inspected. A PfxClientException thrown as e itself, or nested
        // deeper, does not count. The context must also allow continuing on validation errors.
        if ((e.getCause() instanceof PfxClientException) && ctx.isContinueOnValidationError()) {
            return ((PfxClientException) e.getCause()).isValidationError();
        }
        return false;
    }

}
