/*
 * OkHttp interceptor that gives a POST request with no body an explicit Content-Length header of 0
 * and then sends it on; every other request passes through as it came.
 */
package net.galsazo.pckg.client.okhttp.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ContentLengthInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        var request = chain.request();
        // The method test ignores case, so "post" and "POST" both match; a POST that already has a
        // body keeps its own length.
        if ("post".equalsIgnoreCase(request.method()) && request.body() == null) {
            request = request.newBuilder()
                    .header("Content-Length", "0")
                    .build();
        }

        return chain.proceed(request);
    }
}
