package net.galsazo.pckg.client.okhttp.authenticator;

import okhttp3.Authenticator;
import okhttp3.Interceptor;

/**
 * Interface defining connectivity authorization method.
 * Module permits usage of Basic auth, Basic auth with added Two Factor Auth value, usage of Two Factor Token and
 * usage of JWT.
 */
public interface PfxAuth extends Authenticator, Interceptor {
    String getAuthorizationHeader(); // Authorization header (format "Basic " and a Base64 value)

    String getTfaVerificationCode(); // MFA verification code

    String getTfaToken(); // User's MFA token

    /**
     * When non-null, AbstractPfxAuth sends only this and skips basic and TFA headers.
     */
    String getJwt();

    void setJwt(String JWT);

    boolean isJwt();

    /**
     * Not added to any request header by AbstractPfxAuth.
     */
    void setPlatformToken(String platformToken);

    String getPlatformToken();
}
