/*
 * Reads translation overrides for every supported language, producing one record per language with
 * localeLanguage and localeData sorted by key. English is fetched first as a probe: if the server
 * reports the command is not found, a warning is logged and an empty list is returned. The
 * remaining languages are fetched afterwards, and their failures propagate.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public class RestInternationalizationSupplier implements BasicSupplier {

    /**
     * "en" must stay first, because getData probes English separately and then skips the first
     * entry.
     */
    public static final List<String> SUPPORTED_LANGUAGES = ImmutableList.of("en", "de", "fr", "es", "pt", "pl", "sv", "no", "fi");
    private final PfxCommonService pfxService;

    public RestInternationalizationSupplier(PfxClient client) {
        this.pfxService = client.getCommonService();
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        List<ObjectNode> i18ns = new ArrayList<>();

        try{
            // Attempt to fetch first English
            Iterable<ObjectNode> response = fetchI18nForLanguage("en");
            i18ns.add(processI18nsResponse(ctx, "en", response));
        }catch (ProcessingException e) {
            // The i18nmanager.fetchWithExtraData endpoint may be missing on the partition
            if (e.getServerMessages().stream().anyMatch(message -> message.contains("Command not found"))) {
                ctx.warn(null, "Fetching of internationalizations is not supported on current partition.", e);
                return Collections.emptyList();
            } else {
                throw e;
            }
        }

        // en was processed already
        SUPPORTED_LANGUAGES.stream().skip(1).forEach(language -> {
            Iterable<ObjectNode> languageResponse = fetchI18nForLanguage(language);
            i18ns.add(processI18nsResponse(ctx, language, languageResponse));
        });

        return i18ns;
    }

    private static ObjectNode processI18nsResponse(ProcessingContext ctx, String language, Iterable<ObjectNode> response) {
        // Only the first element of the response is used; an empty response throws
        // IllegalStateException.
        return StreamSupport.stream(response.spliterator(), false).findFirst()
                .map(data -> {
                    ObjectNode item = ctx.objectMapper().createObjectNode();
                    item.put("localeLanguage", language);
                    item.putArray("localeData"); // a locale without overrides is an empty list, not a missing one
                    // Sorting ignores case, so keys "Beta" and "alpha" come out as "alpha",
                    // "Beta".
                    StreamSupport.stream(data.path("localeData").spliterator(), false)
                            .sorted(Comparator.comparing(o -> o.path("key").asText(), String.CASE_INSENSITIVE_ORDER))
                            .forEach(v -> item.withArray("localeData").add(v));
                    return item;
                }).orElseThrow(IllegalStateException::new);
    }

    private Iterable<ObjectNode> fetchI18nForLanguage(String language) {
        return pfxService.get("i18nmanager.fetchWithExtraData?dataLocale=" + language,
                e -> new ProcessingException(getClass().getSimpleName(), "Unable to fetch internationalization for language " + language, e));
    }

}
