/*
 * Sets up an OkHttp client builder so its TLS connections accept any server certificate chain and
 * any host name. setup creates a trust manager whose check methods do nothing, starts a TLS
 * SSLContext with it, and then gives the builder that context's socket factory. It also gives the
 * builder a host name verifier that returns true for every host.
 */
package net.galsazo.pckg.client.okhttp;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Makes a client trust every certificate and host name, for the "-insecure" option.
 */
public final class InsecureTLS {
    private InsecureTLS() {
    }

    public static void setup(OkHttpClient.Builder builder) throws NoSuchAlgorithmException, KeyManagementException {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        // OkHttp takes the trust manager together with the socket factory, and passing the same
        // trustAll object keeps the two in agreement.
        builder.sslSocketFactory(context.getSocketFactory(), trustAll);
        builder.hostnameVerifier((host, session) -> true);
    }
}
