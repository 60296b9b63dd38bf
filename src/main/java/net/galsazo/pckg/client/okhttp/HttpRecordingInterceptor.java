/*
 * Records OkHttp traffic under a directory or a zip archive. Each call writes the request body,
 * request headers, response status with headers, and response body as files under <encoded
 * path>/<method>/, prefixed with a counter kept per path and method. The constructor creates the
 * target and an .info file naming the base URL, and intercept records around chain.proceed. close
 * detaches the target, so later calls pass through unrecorded. Request URLs must start with the
 * base URL, and JSON request bodies are key-sorted before saving so that equal requests give equal
 * files.
 */
package net.galsazo.pckg.client.okhttp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.filesystem.FileSystemOps;
import net.galsazo.pckg.filesystem.FileSystemOpsBase;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingContextImpl;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.SortJson;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interceptor saving request and response into a given location.
 */
public class HttpRecordingInterceptor implements Interceptor, Closeable {
    private static final Logger log = LoggerFactory.getLogger(ProcessingContext.class);

    private static final FileSystemOps fsOps = FileSystemOpsBase.DEFAULT;
    private final ProcessingContext ctx = new ProcessingContextImpl();
    private Path rootDir;
    private FileSystem zip;

    private final String baseUrl;

    private final ObjectMapper mapper = new ObjectMapper();

    private final AtomicLong requestNumber = new AtomicLong();

    private final Map<List<String>, Integer> processed = new ConcurrentHashMap<>();

    public HttpRecordingInterceptor(Path path, String baseUrl, boolean overrideFiles) throws IOException, URISyntaxException {
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        this.baseUrl = baseUrl;
        if (!overrideFiles && Files.exists(path)) {
            throw new IllegalArgumentException("Cannot record to an existing path: " + path);
        }
        if (path.toString().endsWith(".zip")) {
            Map<String, String> options = new HashMap<>();
            options.put("encoding", "UTF-8");
            options.put("create", "true");
            // A jar: URI opens the zip as a file system, and create=true makes the archive if it
            // is absent; the archive root becomes the recording root.
            zip = FileSystems.newFileSystem(new URI("jar:" + path.toUri()), options, null);
            rootDir = zip.getPath("/");
        } else {
            Files.createDirectories(path);
            rootDir = path;
            zip = null;
        }
        ObjectNode info = mapper.createObjectNode().put("version", "1.0").put("from", baseUrl);
        fsOps.writeCanonicalJson(ctx, fsOps.createFilePath(rootDir, ".info"), info);
    }

    @Override
    public void close() throws IOException {
        // rootDir is cleared first so intercept stops recording even if closing the zip throws.
        // zip is nulled in finally, so a repeated close does nothing.
        rootDir = null;
        if (zip != null) {
            try {
                zip.close();
            } finally {
                zip = null;
            }
        }
    }

    private static String getRequestUrlFileName(String baseUrl, String requestUrl) {
        if (!requestUrl.startsWith(baseUrl)) {
            throw new IllegalStateException("Request URL %s does not start with configured %s!".formatted(requestUrl, baseUrl));
        }
        String path = requestUrl.substring(baseUrl.length());
        // The base URL itself maps to _, because the builder rejects an empty required segment.
        if (path.isEmpty()) {
            path = "_";
        }

        return pathToFileName(path);
    }

    public static String pathToFileName(String path) {
        // The one-segment key escapes '\' and '+', and BusinessKey then encodes the result for the
        // file system.
        return new BusinessKeyBuilder(1).add("path", path).build().toFileName();
    }

    public Response intercept(Interceptor.Chain chain) throws IOException {
        if (rootDir == null) {
            return chain.proceed(chain.request());
        }

        // This number gives the order across all calls and is stored in requestInfo, unlike the
        // per-endpoint file prefix below.
        long requestNumber = this.requestNumber.incrementAndGet();
        Request request = chain.request();
        String encoding;
        if ((encoding = encoding(request.headers())) != null) {
            log.warn("Processing request with encoding: %s!".formatted(encoding));
        }
        String pathDir = getRequestUrlFileName(baseUrl, request.url().toString());
        Path directory = fsOps.createDirectory(rootDir, pathDir);

        String method = request.method();
        byte[] body = getBody(request);

        directory = fsOps.createDirectory(directory, method);

        // compute is atomic on the concurrent map, so parallel calls to one path and method get
        // distinct numbers. For example, the third GET of items writes 3-request, 3-requestInfo
        // and so on.
        int val = processed.compute(Arrays.asList(pathDir, method), (k, v) -> v == null ? 1 : (v + 1));

        String prefix = val + "-";

        // The request is saved before proceeding, so it is on disk even if the call throws.
        Files.write(fsOps.createFilePath(directory, prefix + "request"), body);

        ObjectNode requestInfo = mapper.createObjectNode();
        addHeaders(requestInfo, request.headers());

        requestInfo.put("requestNumber", requestNumber);

        writeJson(fsOps.createFilePath(directory, prefix + "requestInfo"), requestInfo);

        Response response = chain.proceed(request);

        ObjectNode responseInfo = mapper.createObjectNode();
        responseInfo.put("statusCode", response.code());

        addHeaders(responseInfo, response.headers());

        writeJson(fsOps.createFilePath(directory, prefix + "responseInfo"), responseInfo);

        if (HttpHeaders.hasBody(response)) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new ProcessingException(response.request().url(), "Expected non-null response body", null);
            }
            BufferedSource source = responseBody.source();
            // Reading from the buffer's clone leaves the buffered bytes in place, so the caller
            // can still read the full body from the returned response.
            source.request(Long.MAX_VALUE); // request the entire body.
            Buffer buffer = source.buffer();
            byte[] data = buffer.clone().readByteArray();

            Files.write(fsOps.createFilePath(directory, prefix + "response"), data);
        }

        // The response is returned unchanged; a response without a body writes no response file.
        return response;
    }

    private void addHeaders(ObjectNode rootNode, Headers headers) {
        ArrayNode headersNode = rootNode.putArray("headers");
        // Headers are kept in order with one entry per value, so a repeated name yields repeated
        // entries.
        for (int i = 0, count = headers.size(); i < count; i++) {
            String name = headers.name(i);
            String value = headers.value(i);
            headersNode.addObject().put("name", name).put("value", value);
        }
    }

    private void writeJson(Path path, ObjectNode json) throws IOException {
        fsOps.writeCanonicalJson(ctx, path, json);
    }

    private byte[] getBody(Request request) throws IOException {
        RequestBody requestBody = request.body();
        if (requestBody == null) {
            // A request without a body still gets a request file, just an empty one.
            return new byte[0];
        }
        Buffer buffer = new Buffer();
        requestBody.writeTo(buffer);
        byte[] retVal = buffer.readByteArray();
        // Only a Content-Type containing /json triggers sorting. The sorted tree is re-serialized
        // by the mapper, and JSON that cannot be parsed keeps its original bytes.
        if (Optional.ofNullable(request.headers().get("Content-Type")).orElse("").contains("/json")) {
            try {
                JsonNode json = mapper.reader().readTree(new InputStreamReader(new ByteArrayInputStream(retVal), StandardCharsets.UTF_8));
                json = SortJson.sorted(json, mapper.getNodeFactory());
                ByteArrayOutputStream out = new ByteArrayOutputStream(retVal.length);
                mapper.writer().writeValue(out, json);
                retVal = out.toByteArray();
            } catch (IOException e) {
                log.warn("Unable to sort JSON request, using original", e);
            }
        }
        return retVal;
    }

    private String encoding(Headers headers) {
        String retVal = headers.get("Content-Encoding");
        // identity means no encoding and is matched case-insensitively; any other value triggers
        // the warning in intercept.
        if ("identity".equalsIgnoreCase(retVal)) {
            return null;
        }

        return retVal;
    }
}
