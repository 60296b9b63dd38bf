/*
 * Acts as both the cookie jar and an interceptor for an OkHttp client, keeping cookies in one map
 * keyed by name regardless of URL. Before each request it copies the stored X-GalsaZo-Csrf-Token
 * cookie into a header of the same name.
 */
package net.galsazo.pckg.client.okhttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class PfxSession implements CookieJar, Interceptor {

    /**
     * Keyed by name only, so a later cookie with the same name from any host replaces the earlier
     * one.
     */
    private final Map<String, Cookie> cookieStore = new ConcurrentHashMap<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            cookieStore.put(cookie.name(), cookie);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        // Returns a copy of every stored cookie for any URL, without checking domain or expiry.
        return new ArrayList<>(cookieStore.values());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(addCsrfHeader(chain.request()));
    }

    private Request addCsrfHeader(Request request) {
        // Without that cookie the request proceeds unchanged.
        Cookie token = cookieStore.get("X-GalsaZo-Csrf-Token");
        if (token != null) {
            return request.newBuilder()
                .addHeader("X-GalsaZo-Csrf-Token", token.value())
                .build();
        }
        return request;
    }

    /**
     * Returns the stored value, or null when no cookie of that name was saved.
     */
    public String getCookie(String cookie) {
        if(cookieStore.get(cookie) != null) {
            return cookieStore.get(cookie).value();
        }
        return null;
    }

}
