/*
 * Adds authentication headers to OkHttp requests, both up front as an interceptor and again as an
 * authenticator when the server challenges. Subclasses supply the JWT, the Basic header value, the
 * TFA code and the TFA secret through getters. A non-null JWT is sent on its own; otherwise the
 * Basic and TFA headers are added. Retries are limited by walking back through the chain of
 * earlier responses.
 */
package net.galsazo.pckg.client.okhttp.authenticator;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPfxAuth implements PfxAuth {
    public static final String HEADER_TFA = "GalsaZo-TFA";
    public static final String HEADER_GALSAZO_JWT = "X-GalsaZo-jwt";
    public static final String HTTP_HEADER_AUTHORIZATION = "Authorization";

    @Override
    public Request authenticate(final Route route, final Response response) {
        // Trace: the first 401 has no prior response, so the request is retried. On a second 401
        // with TFA set, prior.priorResponse is null, so one more retry happens, and a third 401
        // stops. Without TFA, the second 401 stops. Returning null makes OkHttp hand the 401 back
        // to the caller.
        Response prior = response.priorResponse();
        if (this.isUnauthorized(prior)) {
            if (this.getTfaVerificationCode() != null || this.getTfaToken() != null) {
                prior = prior.priorResponse();
                if (this.isUnauthorized(prior)) {
                    // Always return null if 2 prev. authentication failures detected
                    return null;
                }
            } else {
                return null;
            }
        }
        return addSecurityHeaders(response.request());
    }

    public boolean isUnauthorized(Response response) {
        return response != null && response.code() == 401;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(addSecurityHeaders(chain.request()));
    }

    /**
     * builder.header replaces any existing value, so headers added by intercept and again by
     * authenticate do not duplicate.
     */
    private Request addSecurityHeaders(Request request) {
        final Request.Builder builder = request.newBuilder();

        final String jwt = this.getJwt();
        if (jwt != null) {
            builder.header(HEADER_GALSAZO_JWT, jwt);
        } else {
            final String authorizationHeaderValue = this.getAuthorizationHeader();
            if (authorizationHeaderValue != null) {
                builder.header(HTTP_HEADER_AUTHORIZATION, authorizationHeaderValue);
            }

            final String code = this.getVerificationCode();
            if (code != null) {
                builder.header(HEADER_TFA, code);
            }
        }

        return builder.build();
    }

    /**
     * A code set explicitly wins over the token; with neither set, no TFA header is added.
     */
    private String getVerificationCode() {
        if (this.getTfaVerificationCode() != null) {
            // Code provided by user
            return this.getTfaVerificationCode();
        }

        if (this.getTfaToken() != null) {
            // Generate code
            try {
                // Generates a time-based code from the stored secret for the current time, so each
                // request can carry a fresh code.
                return TimeBasedOneTimePasswordUtil.generateCurrentNumberString(this.getTfaToken());
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Unable to generate verification code!", e);
            }
        }

        return null;
    }

    /**
     * Returns a complete "Basic ..." value. An empty or null user gives null, so no header is
     * sent. With a password, the user and password are encoded as UTF-8. Otherwise user is split
     * at its first colon: "alice:s:ecret" gives user "alice" and password "s:ecret", and "alice"
     * gives an empty password.
     */
    public static String authorizationHeaderValue(String user, String password) {
        if (StringUtils.isEmpty(user)) {
            return null;
        }
        if (password != null) {
            // Create header with Base64 encoded with user:password
            return Credentials.basic(user, password, StandardCharsets.UTF_8);
        } else {
            // Create header with Base64 encoded provided value
            int pwdIndex = user.indexOf(':');
            if (pwdIndex >= 0) {
                password = user.substring(pwdIndex + 1);
                user = user.substring(0, pwdIndex);
            } else {
                password = "";
            }
            return Credentials.basic(user, password);
        }
    }

    @Override
    public boolean isJwt() {
        return !StringUtils.isEmpty(this.getJwt());
    }
}
