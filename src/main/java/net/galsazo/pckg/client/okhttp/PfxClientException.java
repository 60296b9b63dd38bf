/*
 * Reports a failed client request as an IOException carrying an HTTP status, an application status
 * and the JSON body returned. A static table turns application status codes into a code name or a
 * message, and falls back to the number itself. Factories and fluent with* setters fill these
 * fields. The getters read the server's status, message and messages from the body, looking inside
 * a response wrapper when one is present.
 */
package net.galsazo.pckg.client.okhttp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;

public class PfxClientException extends IOException {
    /**
     * Codes missing from the table fall back to their number, so describeApplicationStatus(7)
     * gives "7" while -4 gives "VALIDATION_ERROR(-4)".
     */
    private static final Map<Integer, PfxClientExceptionCode> APP_STATUSES;

    static {
        HashMap<Integer, PfxClientExceptionCode> map = new HashMap<>();
        map.put(-1, new PfxClientExceptionCode("FAILURE(-1)", "Failure"));
        map.put(-5, new PfxClientExceptionCode("LOGIN_INCORRECT(-5)", "Incorrect login"));
        map.put(-7, new PfxClientExceptionCode("LOGIN_REQUIRED(-7)", "Login required"));
        map.put(-8, new PfxClientExceptionCode("LOGIN_SUCCESS(-8)", "Login success"));
        //noinspection SpellCheckingInspection
        map.put(-6, new PfxClientExceptionCode("MAX_LOGIN_ATTEMPTS_EXCEEDED(-6)", "Maximum of bad login attempts exceeded"));
        map.put(-100, new PfxClientExceptionCode("SERVER_TIMEOUT(-100)", "Server timeout"));
        map.put(0, new PfxClientExceptionCode("SUCCESS(0)", "Success"));
        map.put(-90, new PfxClientExceptionCode("TRANSPORT_ERROR(-90)", "Transport error"));
        map.put(-4, new PfxClientExceptionCode("VALIDATION_ERROR(-4)", "Validation error"));
        map.put(100, new PfxClientExceptionCode("SYNTAX_FAILURE(100)", "Syntax failure"));
        map.put(101, new PfxClientExceptionCode("LICENSE_FAILURE(101)", "License failure"));
        map.put(102, new PfxClientExceptionCode("PASSWORD_EXPIRED(102)", "Password expired"));
        map.put(103, new PfxClientExceptionCode("PL_CREATE_FAILURE(103)", "PriceList create failure"));
        map.put(104, new PfxClientExceptionCode("CALCULATION_FAILURE(104)", "Calculation failure"));
        map.put(105, new PfxClientExceptionCode("BANNED(105)", "User is banned"));
        map.put(106, new PfxClientExceptionCode("INVALID_TFA(106)", "Invalid TFA token"));
        map.put(200, new PfxClientExceptionCode("PA_DATALOAD_ERROR(200)", "PA dataload error"));
        map.put(202, new PfxClientExceptionCode("PA_SCHEMA_ERROR(202)", "PA schema error"));

        APP_STATUSES = map;
    }

    public static PfxClientException applicationRequestFailed(int status, JsonNode body) {
        // The message holds the described status and the body's JSON text, and the status and body
        // are also kept for the getters.
        return new PfxClientException("Application request failed, status code: %s, body: %s"
                .formatted(PfxClientException.describeApplicationStatus(status), body)
        )
                .withApplicationStatus(status)
                .withBody(body);
    }

    public static PfxClientException convertSSLHandshakeException(SSLHandshakeException e, Call call) {
        // Keeps the handshake failure as the cause and names the request URL in the message.
        return new PfxClientException(e.getMessage() + ". Check that certificate " + call.request().url() + " has not expired. " +
                "Try to export it and import to Java certificate store (e.g. in IDEA: Preferences -> Server Certificates). " +
                "You may need to import your company certificate as well.", e);
    }

    public static String describeApplicationStatus(int code) {
        return Optional.ofNullable(APP_STATUSES.get(code))
                .map(PfxClientExceptionCode::getCode)
                .orElse(String.valueOf(code));
    }

    public static String humanReadableStatus(int code) {
        return Optional.ofNullable(APP_STATUSES.get(code))
                .map(PfxClientExceptionCode::getMessage)
                .orElse(String.valueOf(code));
    }


    /**
     * Both statuses stay 0 unless they are set through the with* methods.
     */
    private int httpStatus = 0;
    private int applicationStatus = 0;

    /**
     * The body is never null, because withBody substitutes MissingNode, so the path lookups below
     * cannot hit null.
     */
    private JsonNode body = MissingNode.getInstance();

    public PfxClientException(String message) {
        super(message);
    }

    private PfxClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public PfxClientException withHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
        return this;
    }

    public boolean isUnauthorized() {
        return httpStatus == 401;
    }

    public int getApplicationStatus() {
        return applicationStatus;
    }

    public PfxClientException withApplicationStatus(int applicationStatus) {
        this.applicationStatus = applicationStatus;
        return this;
    }

    public PfxClientException withBody(JsonNode body) {
        this.body = body != null ? body : MissingNode.getInstance();
        return this;
    }

    public String getServerMessage() {
        // When a response wrapper is present only response.data is read: {"response":{"data":"x"}}
        // gives "x", and data that is not text gives null.
        JsonNode data = body.path("response").isMissingNode() ? body.path("data") : body.path("response").path("data");
        return data.isTextual() ? data.asText() : null;
    }

    public Integer getServerStatus() {
        JsonNode status = body.path("response").isMissingNode() ? body.path("status") : body.path("response").path("status");
        // Only an integer status is returned; text such as "5", or a missing status, gives null.
        return status.isInt() ? status.asInt() : null;
    }

    public List<String> getServerMessages() {
        List<String> retVal = new ArrayList<>();
        JsonNode body = this.body;
        if (!body.path("response").isMissingNode()) {
            body = body.path("response");
        }
        // From data, each element's message text is collected. From errors, text elements are
        // taken as they are, and object entries become key: errorMessage, so
        // {"name":{"errorMessage":"required"}} gives name: required. Entries without such text are
        // skipped, and a missing data or errors adds nothing.
        for (JsonNode elem : objectToArray(body.path("data"))) {
            JsonNode message = elem.path("message");
            if (message.isTextual()) {
                retVal.add(message.asText());
            }
        }
        for (JsonNode elem : objectToArray(body.path("errors"))) {
            if (elem.isTextual()) {
                retVal.add(elem.asText());
            } else if (elem.isObject()) {
                elem.fields().forEachRemaining(entry -> {
                    JsonNode value = entry.getValue();
                    if (value != null) {
                        String message = value.path("errorMessage").asText(null);
                        if (message != null) {
                            retVal.add("%s: %s".formatted(entry.getKey(), message));
                        }
                    }
                });
            }
        }
        return retVal;
    }

    public boolean isValidationError() {
        // -4 is the code the table names VALIDATION_ERROR.
        return applicationStatus == -4;
    }


    /**
     * Iterating an object yields its values, so a single object is wrapped in a one-element array
     * and read as one element. {"message":"m"} then gives m instead of being skipped.
     */
    private JsonNode objectToArray(JsonNode node) {
        if (node.isObject()) {
            return ((ObjectNode) node).arrayNode(1).add(node);
        }
        return node;
    }
}
