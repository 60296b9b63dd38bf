/*
 * Sends GET, POST and DELETE calls to a platform API and turns each GET reply into a list of JSON
 * object nodes. Every public call first fills its path template with a Base64 string built from
 * the partition name and the stripped base URL. It then resolves that path against the platform
 * base URL, or the default one, adds the token header and runs the call synchronously. A failed
 * status or an I/O error becomes a ProcessingException. The nested Builder configures the OkHttp
 * client's timeouts and an optional recording interceptor, then creates the client.
 */
package net.galsazo.pckg.client.okhttp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ResponseWrapperException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PlatformManagerClient {

    /**
     * One shared mapper parses every GET body; it is used only for reading JSON, not for building
     * the partition string.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Header that carries the token on every request built by createRequestBase.
     */
    public static final String X_GALSAZO_GENERATED_TOKEN = "x-galsazo-generated-token";
    /**
     * Host used whenever platformBaseUrl is null, which is the case for clients made with the
     * four-argument constructor.
     */
    public static final String PLATFORM_API_URL_BASE = "https://platform.galsazo.com";

    private final OkHttpClient client;
    private final String partition;

    /**
     * Holds the URL after the "/galsazo/..." suffix is cut off; it only goes into the encoded
     * partition identification and never becomes the request host.
     */
    private final String baseUrl;

    private final String token;

    /**
     * Not final because only the five-argument constructor sets it, after delegating; null falls
     * back to PLATFORM_API_URL_BASE.
     */
    private String platformBaseUrl;


    public PlatformManagerClient(OkHttpClient client, String partition, String baseUrl, String token, String platformBaseUrl) {
        this(client, partition, baseUrl, token);
        this.platformBaseUrl = platformBaseUrl;
    }

    /**
     * note: any "/galsazo/..." part of the baseUrl is stripped off.
     */
    public PlatformManagerClient(OkHttpClient client, String partition, String baseUrl, String token) {
        baseUrl = baseUrl.replaceAll("\\/galsazo\\/.*", "");
        this.client = client;
        this.partition = partition;
        this.baseUrl = baseUrl;
        this.token = token;
    }

    /**
     * apiPath is a format template, and the response body must be a JSON array of objects; any
     * other top-level shape fails with a ClassCastException, which is not wrapped. A non-2xx
     * status or an I/O error throws ProcessingException.
     */
    public Iterable<ObjectNode> get(String apiPath) {
        // Each %s in the template gets the same encoded string; a template without %s comes back
        // unchanged, because the formatter ignores extra arguments.
        String apiPathWithPartitionInfo = apiPath.formatted(encodePartitionAndBaseUrl());
        Request.Builder request = createGetRequest(apiPathWithPartitionInfo);
        // try-with-resources closes the response on every path, including when the
        // ProcessingException is thrown inside the block.
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                String bodyString = responseBody != null ? responseBody.string() : null;
                return toIterable((ArrayNode) MAPPER.readTree(bodyString));
            } else {
                throw new ProcessingException(getClass().getSimpleName(), "Unable to process GET request",
                        ResponseWrapperException.of(response));
            }
        } catch (IOException e) {
            throw new ProcessingException(getClass().getSimpleName(), "Unable to process GET request", e);
        }
    }

    /**
     * Copies the array eagerly into a list, so the result can be iterated more than once; an
     * element that is not a JSON object makes the cast fail.
     */
    private static Iterable<ObjectNode> toIterable(ArrayNode node) {
        return StreamSupport.stream(node.spliterator(), false)
                .map(n -> (ObjectNode) n)
                .collect(Collectors.toList());
    }

    /**
     * Sends content as the JSON body; on success the response body is ignored and nothing is
     * returned.
     */
    public void post(String apiPath, ObjectNode content) {
        String apiPathWithPartitionInfo = apiPath.formatted(encodePartitionAndBaseUrl());
        Request.Builder request = createPostRequest(apiPathWithPartitionInfo, content);
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new ProcessingException(getClass().getSimpleName(), "Unable to process POST request",
                        ResponseWrapperException.of(response));
            }
        } catch (IOException e) {
            throw new ProcessingException(getClass().getSimpleName(), "Unable to process POST request", e);
        }
    }

    /**
     * Same flow as post but with no request body; only the status decides success or failure.
     */
    public void delete(String apiPath) {
        String apiPathWithPartitionInfo = apiPath.formatted(encodePartitionAndBaseUrl());
        Request.Builder request = createDeleteRequest(apiPathWithPartitionInfo);
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new ProcessingException(getClass().getSimpleName(), "Unable to process DELETE request",
                        ResponseWrapperException.of(response));
            }
        } catch (IOException e) {
            throw new ProcessingException(getClass().getSimpleName(), "Unable to process DELETE request", e);
        }
    }

    private Request.Builder createGetRequest(String apiPath) {
        return createRequestBase(apiPath)
                .get();
    }

    /**
     * Sets Content-Type from the same PfxClient.JSON media type that the body is created with, so
     * the header and the body agree.
     */
    private Request.Builder createPostRequest(String apiPath, ObjectNode content) {
        return createRequestBase(apiPath)
                .header("Content-Type", PfxClient.JSON.toString())
                .post(RequestBody.create(PfxClient.JSON, content.toString()));
    }

    private Request.Builder createDeleteRequest(String apiPath) {
        return createRequestBase(apiPath)
                .delete();
    }

    private Request.Builder createRequestBase(String apiPath) {
        HttpUrl httpUrl = HttpUrl.parse(Optional.ofNullable(platformBaseUrl).orElse(PLATFORM_API_URL_BASE));
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder(apiPath);
        return new Request.Builder()
                .url(urlBuilder.build())
                .header(X_GALSAZO_GENERATED_TOKEN, token);
    }

    private String encodePartitionAndBaseUrl() {
        String partitionIdentificationJson;
        try {
            partitionIdentificationJson = new ObjectMapper().writeValueAsString(new PartitionIdentification(partition, baseUrl));
            return Base64.getEncoder().encodeToString(partitionIdentificationJson.getBytes());
        } catch (JsonProcessingException e) {
            throw new ProcessingException(getClass().getSimpleName(), "Unable to get partition identification!", e);
        }
    }

    /**
     * This class is used to get base64 encoded partition name along with galsazo base url.
     */
    public static class PartitionIdentification {
        /**
         * Jackson serializes these public fields by name, so renaming either one changes the keys
         * in the encoded string sent to the server.
         */
        public final String partitionName;
        public final String baseUrl;

        public PartitionIdentification(String partitionName, String baseUrl) {
            this.partitionName = partitionName;
            this.baseUrl = baseUrl;
        }
    }

    /**
     * Collects settings before build(); client settings go into a single OkHttpClient.Builder, so
     * later calls overwrite earlier ones for the same timeout or recorder.
     */
    public static class Builder {
        private final OkHttpClient.Builder clientBuilder;
        private final String partition;
        private final String baseUrl;
        private final String token;
        /**
         * Read only when recordTo creates the interceptor, so withOverrideFiles must be called
         * before recordTo for it to take effect.
         */
        private boolean overrideFiles = false;
        /**
         * Registers resources for closing, with duplicates skipped by addCloseable; recordTo
         * removes a recorder from it when replacing that recorder.
         */
        private final List<AutoCloseable> closeables = new ArrayList<>(1);
        private String platformBaseUrl;

        public Builder(String partition, String baseUrl, String token) {
            this.clientBuilder = new OkHttpClient.Builder();
            this.partition = partition;
            this.baseUrl = baseUrl;
            this.token = token;

            // Each of the three timeouts defaults to 30 seconds until a timeout setter changes it.
            this.clientBuilder.readTimeout(30, TimeUnit.SECONDS);
            this.clientBuilder.writeTimeout(30, TimeUnit.SECONDS);
            this.clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        }

        public Builder setPlatformBaseUrl(String platformBaseUrl) {
            this.platformBaseUrl = platformBaseUrl;
            return this;
        }

        /**
         * Applies one value to the read, write and connect timeouts; a null value leaves all three
         * unchanged.
         */
        public Builder timeout(Object value) {
            this.readTimeout(value);
            this.writeTimeout(value);
            this.connectTimeout(value);
            return this;
        }

        public Builder readTimeout(Object value) {
            // The value goes through String.valueOf and then Long.parseLong, so 45, 45L and "45"
            // all mean 45 seconds, while "1.5" or "abc" throws NumberFormatException.
            Optional.ofNullable(value).ifPresent(val -> this.clientBuilder.readTimeout(Long.parseLong(String.valueOf(val)), TimeUnit.SECONDS));
            return this;
        }

        public Builder writeTimeout(Object value) {
            Optional.ofNullable(value).ifPresent(val -> this.clientBuilder.writeTimeout(Long.parseLong(String.valueOf(val)), TimeUnit.SECONDS));
            return this;
        }

        public Builder connectTimeout(Object value) {
            Optional.ofNullable(value).ifPresent(val -> this.clientBuilder.connectTimeout(Long.parseLong(String.valueOf(val)), TimeUnit.SECONDS));
            return this;
        }

        /**
         * Replaces any earlier recorder: each existing HttpRecordingInterceptor is closed and
         * deregistered, and a new one is added only for a non-null path.
         */
        public Builder recordTo(String path) {
            for (Interceptor previous : this.clientBuilder.interceptors()) {
                if (previous instanceof HttpRecordingInterceptor recorder) {
                    this.closeables.remove(recorder);
                    try {
                        recorder.close();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // Removal happens after the loop so the interceptor list is not changed while it is
            // being iterated.
            this.clientBuilder.interceptors().removeIf(HttpRecordingInterceptor.class::isInstance);
            // Passing null only switches recording off.
            if (path != null) {
                HttpRecordingInterceptor recordingInterceptor;
                try {
                    recordingInterceptor = new HttpRecordingInterceptor(Path.of(path), baseUrl, overrideFiles);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                this.clientBuilder.interceptors().add(recordingInterceptor);
                this.addCloseable(recordingInterceptor);
            }
            return this;
        }

        public Builder addCloseable(AutoCloseable closeable) {
            if (!this.closeables.contains(closeable)) {
                closeables.add(closeable);
            }
            return this;
        }

        public Builder withOverrideFiles(boolean overrideFiles) {
            this.overrideFiles = overrideFiles;
            return this;
        }

        /**
         * Uses the five-argument constructor only when a platform base URL was set, so a null
         * setting keeps the default host.
         */
        public PlatformManagerClient build() {
            OkHttpClient client = this.clientBuilder.build();
            return Optional.ofNullable(this.platformBaseUrl)
                    .map((pb) -> new PlatformManagerClient(client, this.partition, this.baseUrl, this.token, pb))
                    .orElseGet(() -> new PlatformManagerClient(client, this.partition, this.baseUrl, this.token));
        }
    }

}
