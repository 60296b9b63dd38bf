/*
 * Attaches credentials to OkHttp requests, both up front as an interceptor and again as the
 * authenticator after a 401. Setters fill mutable fields that both paths read. A JWT header wins
 * over the Authorization header. A 2FA header is added from a fixed code or from a TOTP secret.
 * Retries stop after one 401 without 2FA, or after two 401s in a row with 2FA.
 */
package net.galsazo.pckg.client.okhttp;

import com.j256.twofactorauth.TimeBasedOneTimePasswordUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

class AuthV1 implements Authenticator, Interceptor {
	public static final String HEADER_TFA = "GalsaZo-TFA";
	public static final String HEADER_GALSAZO_JWT = "X-GalsaZo-jwt";

	private String authorization = null;
	private String tfaVerificationCode = null;
	private String tfaSecretToken = null;
	private String jwt = null;

	void setBasicCredentials(String authorization) {
		this.authorization = authorization;
	}

	void setTfaVerificationCode(String tfaVerificationCode) {
		this.tfaVerificationCode = tfaVerificationCode;
	}

	void setTfaSecretToken(String tfaSecretToken) {
		this.tfaSecretToken = tfaSecretToken;
	}

	void setJwt(String jwt) {
		this.jwt = jwt;
	}

	//region // --- Implements Authenticator

	public Request authenticate(Route route, Response response) {
		Response priorResponse = response.priorResponse();

		// Check if we have just tried to authenticate
		if (priorResponse != null && priorResponse.code() == 401) {

			// Return null if we have just tried to authenticate and failed
			if (tfaVerificationCode != null || tfaSecretToken != null) {
				// With 2FA set, one extra retry is allowed, so this gives up only when the two
				// responses before the current one were both 401.
				priorResponse = priorResponse.priorResponse();
				if (priorResponse != null && priorResponse.code() == 401) {
					return null;
				}
			} else {
				return null;
			}
		}

		return addSecurityHeaders(response.request());
	}

	//endregion

	//region // --- Implements Interceptor

	public Response intercept(Chain chain) throws IOException {
		// Headers go on every first attempt, so the authenticator runs only when the server still
		// answers 401.
		return chain.proceed(addSecurityHeaders(chain.request()));
	}

	//endregion

	private Request addSecurityHeaders(Request currentRequest) {
		Request.Builder newRequest = currentRequest.newBuilder();

		// Add authorization to the new request
		if (jwt != null) {
			newRequest.header(HEADER_GALSAZO_JWT, jwt);
		} else {
			// header() does not accept a null value, so authorization must be set whenever jwt is
			// null.
			newRequest.header("Authorization", authorization);
		}

		// Add 2FA fields if needed
		final String verificationCode = getVerificationCode();
		if (verificationCode != null) {
			newRequest.header(HEADER_TFA, verificationCode);
		}

		return newRequest.build();
	}

	private String getVerificationCode() {
		// Generate 2FA verification code if token is presented
		if (tfaVerificationCode != null) {
			// A fixed code takes precedence over the secret.
			return tfaVerificationCode;
		} else if (tfaSecretToken != null) {
			try {
				// This is computed on each call, so each request or retry gets the code for the
				// current time step.
				return TimeBasedOneTimePasswordUtil.generateCurrentNumberString(tfaSecretToken);
			} catch (GeneralSecurityException e) {
				// The exception is wrapped unchecked because neither caller declares
				// GeneralSecurityException.
				throw new RuntimeException("Unable to generate verification code!", e);
			}
		} else {
			return null;
		}
	}

}
