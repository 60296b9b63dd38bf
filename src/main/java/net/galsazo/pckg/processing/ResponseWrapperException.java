/*
 * Turns an OkHttp response into an unchecked exception whose message carries the status code and
 * the body text.
 */
package net.galsazo.pckg.processing;

import okhttp3.Response;

public class ResponseWrapperException extends RuntimeException {
    protected ResponseWrapperException(int code, String body) {
        super("Response code: " + code+ ", body" + body);
    }
    protected ResponseWrapperException(int code, String body, Throwable cause) {
        super("Response code: " + code+ ", body" + body, cause);
    }

    public static ResponseWrapperException of(Response response) {
        try {
            if (response.body() == null) {
                return new ResponseWrapperException(response.code(), "No body");
            }
            // Calling bytes() consumes the body, and new String decodes it with the platform
            // default charset.
            return new ResponseWrapperException(response.code(), new String(response.body().bytes()));
        } catch (Exception e) {
            // If reading the body fails, the caller still gets an exception for the response, with
            // the read error attached as its cause.
            return new ResponseWrapperException(response.code(), "Error while reading body", e);
        }
    }
}
