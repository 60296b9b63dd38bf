package net.galsazo.pckg.client.okhttp;

/**
 * The symbolic name and the message of an application status code.
 */
public class PfxClientExceptionCode {
    private final String code;
    private final String message;

    public PfxClientExceptionCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
