/*
 * Rewrites Jackson ObjectNode payloads in place for requests whose method equals the configured
 * one and whose path starts with one of the configured prefixes. In each object the named field,
 * when it holds an object, is replaced by that object's JSON text, written with the client's
 * mapper. When the object has no such field, or the field is not an object, the search goes down
 * into nested objects and arrays. Payloads of any other type, and requests that do not match, are
 * returned unchanged.
 */
package net.galsazo.pckg.client.okhttp.transform;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.galsazo.pckg.client.okhttp.PfxClient;

public class JsonFieldToString implements BodyTransformation {

    public static JsonFieldToString labelTranslations = new JsonFieldToString("labelTranslations");
    private final List<String> apiPathPrefixes;
    private final String method;
    private final String fieldName;

    public JsonFieldToString(String fieldName) {
        this(fieldName, null, null);
    }

    public JsonFieldToString(String fieldName, List<String> apiPathPrefixes, String method) {
        // With no prefixes the list holds only the empty prefix, which every path starts with.
        // With no method it defaults to POST.
        this.apiPathPrefixes = Optional.ofNullable(apiPathPrefixes).orElse(Collections.singletonList(""));
        this.method = Optional.ofNullable(method).orElse("POST");
        this.fieldName = fieldName;
    }

    @Override
    public Object apply(PfxClient client, String method, String apiPath, Object payload) {
        if (payload instanceof ObjectNode node) {
            // The method comparison is case-sensitive, so "post" does not match the default
            // "POST".
            if (method.equals(this.method) && apiPathPrefixes.stream().anyMatch(p -> apiPath.startsWith(p))) {
                change(node, client);
            }
        }

        return payload;
    }


    private void change(ObjectNode node, PfxClient client) {
        JsonNode field = node.get(fieldName);

        if (field instanceof ObjectNode) {
            try {
                // Once a field is stringified, nothing below it in this object is searched.
                node.put(fieldName, client.objectMapper().writeValueAsString(field));
            } catch (JsonProcessingException e) {
                // A serialization failure surfaces as an unchecked exception, so the caller's
                // apply fails.
                throw new RuntimeException(e);
            }
        } else {
            // Recursion goes into every child object or array, so matching fields at any depth are
            // converted.
            node.fields().forEachRemaining(e -> {
                var value = e.getValue();
                if (value.isArray()) {
                    change((ArrayNode) value, client);
                } else if (value.isObject()) {
                    change((ObjectNode) value, client);
                }
            });
        }
    }

    private void change(ArrayNode node, PfxClient client) {
        node.forEach(value -> {
            if (value.isArray()) {
                change((ArrayNode) value, client);
            } else if (value.isObject()) {
                change((ObjectNode) value, client);
            }
        });
    }
}
