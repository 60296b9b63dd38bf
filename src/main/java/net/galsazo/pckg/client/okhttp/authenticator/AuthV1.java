/*
 * Mutable credential holder for AbstractPfxAuth. Each setter stores a value that the matching
 * getter returns unchanged. Every field starts as null, so the header logic adds nothing for a
 * field until it is set.
 */
package net.galsazo.pckg.client.okhttp.authenticator;

public class AuthV1 extends AbstractPfxAuth {
    private String authorization = null; // "Basic " header encoded value
    private String tfaVerificationCode = null; // MFA verification code
    private String tfaToken = null; // MFA TFA token
    private String jwt = null; // JWT value
    private String platformToken = null;

    public AuthV1() {
        /* NOP */
    }

    /**
     * Expects the full header value, for example the result of authorizationHeaderValue, because
     * it is sent verbatim as Authorization.
     */
    public void setBasicCredentials(String authorization) {
        this.authorization = authorization;
    }

    public void setTfaVerificationCode(String tfaVerificationCode) {
        this.tfaVerificationCode = tfaVerificationCode;
    }

    /**
     * Stored secret from which a code is generated per request, but only while no explicit
     * verification code is set.
     */
    public void setTfaToken(String tfaToken) {
        this.tfaToken = tfaToken;
    }

    /**
     * A non-null JWT makes requests carry only the JWT header, and a non-empty one makes isJwt
     * return true.
     */
    @Override
    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    @Override
    public void setPlatformToken(String platformToken) {
        this.platformToken = platformToken;
    }

    @Override
    public String getPlatformToken() {
        return this.platformToken;
    }

    @Override
    public String getAuthorizationHeader() {
        return authorization;
    }

    @Override
    public String getTfaVerificationCode() {
        return tfaVerificationCode;
    }

    @Override
    public String getTfaToken() {
        return tfaToken;
    }

    @Override
    public String getJwt() {
        return this.jwt;
    }
}
