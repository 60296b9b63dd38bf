/*
 * Wraps an OkHttp client that sends JSON POSTs, file downloads and multipart uploads to a
 * partition-scoped base URL (root URL plus "galsazo/" plus partition). The nested Builder collects
 * URL, timeouts, proxy, logging, recording and authentication settings, then installs a PfxSession
 * cookie jar and the PfxAuth authenticator before building the client. POST calls go through
 * postRaw, which applies the body transformation, executes the call, syncs any new JWT cookie into
 * the auth interceptors and parses JSON. validateResponse then requires an application-level
 * "response" object with an accepted status. A shared call counter decides whether close() sends a
 * logout request before closing the registered closeables.
 */
package net.galsazo.pckg.client.okhttp;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLHandshakeException;

import net.galsazo.pckg.client.okhttp.authenticator.AbstractPfxAuth;
import net.galsazo.pckg.client.okhttp.authenticator.AuthV1;
import net.galsazo.pckg.client.okhttp.authenticator.PfxAuth;
import net.galsazo.pckg.client.okhttp.interceptor.ContentLengthInterceptor;
import net.galsazo.pckg.client.okhttp.transform.BodyTransformation;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PfxClient implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(PfxClient.class);

	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Captures only a quoted filename, e.g. attachment; filename="report.csv" yields report.csv;
	 * an unquoted filename does not match, and the download is handled with a null name.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile(".*filename=\"([^\"]+)\".*");

	private static final String HTTP_HEADER_GALSAZO_SOURCE_TRANSACTION_ID = "GalsaZo-sourceTransactionId";

	/**
	 * Milliseconds slept between POST attempts, since it is passed straight to Thread.sleep.
	 */
	private static final int DEFAULT_RETRY_INTERVAL = 2000;
	private static final int DEFAULT_MAX_RETRY = 3;
	/**
	 * Only a server status equal to this code makes a failed POST eligible for another attempt;
	 * any other failure is rethrown at once.
	 */
	private static final int TFA_ERROR_CODE = 106;

	/**
	 * Maximum string length accepted by the default JSON parser, large enough
	 * to read big server responses.
	 */
	private static final int MAX_STRING_LENGTH = 50000000;

	private final int retryInterval;
	private final int maxRetry;

	protected OkHttpClient client;

	protected HttpUrl baseUrl;
	protected ObjectMapper mapper;
	protected int chunkSize;
	protected boolean acceptGzipEncoding;
	/**
	 * The same list instance the Builder filled through recordTo and addCloseable; close() closes
	 * each entry in insertion order.
	 */
	protected List<AutoCloseable> closeables;
	protected String partition;
	protected PfxAuth authenticator;
	protected PfxCommonService commonService;
	/**
	 * Incremented once per executed call, including failed ones, and read by logout() to skip the
	 * logout request when nothing was sent.
	 */
	protected LongAdder calls = new LongAdder();

	protected BodyTransformation bodyTransformation;

	private final String sourceTransactionId;

	private final boolean useOnlyBasicAuth;

	protected PfxClient(Builder builder) {
		this.client = builder.builder.build();
		this.baseUrl = builder.baseUrl;
		this.partition = builder.partition;
		this.mapper = builder.mapper;
		this.chunkSize = builder.chunkSize;
		this.acceptGzipEncoding = builder.acceptGzipEncoding;
		this.closeables = builder.closeables;
		this.bodyTransformation = Optional.ofNullable(builder.bodyTransform).orElse(BodyTransformation.IDENTITY);
		this.retryInterval = builder.retryInterval;
		this.maxRetry = builder.maxRetry;
		this.authenticator = builder.authenticator;
		this.sourceTransactionId = builder.sourceTransactionId;
		this.useOnlyBasicAuth = builder.useOnlyBasicAuth;
		// Passes this client to the common service, so the client must be fully assigned before
		// this line runs.
		this.commonService = new PfxCommonService(this);
	}

	public String getPartition() {
		return partition;
	}

	public String getBaseUrl() {
		return baseUrl.toString();
	}

	public String getPlatformToken() {
		return authenticator.getPlatformToken();
	}

	private Request.Builder newRequest(String apiPath) {
		return newRequest(apiPath, Collections.emptyMap());
	}

	private Request.Builder newRequest(String apiPath, Map<String, String> queryParams) {
		// A leading slash would resolve against the host root and drop the "galsazo/<partition>/"
		// prefix, so only relative paths are allowed; e.g. "ping" becomes .../galsazo/p1/ping.
		if (apiPath.startsWith("/"))
			throw new IllegalArgumentException("apiPath must not start with /");
		HttpUrl.Builder urlBuilder = baseUrl.newBuilder(apiPath);
		if (urlBuilder == null)
			throw new IllegalArgumentException("unable to resolve apiPath: " + apiPath);
		// Each map entry is appended as an encoded query parameter in the map's iteration order;
		// an empty map leaves the URL unchanged.
		queryParams.forEach(urlBuilder::addQueryParameter);

		return new Request.Builder()
				.url(urlBuilder.build());
	}

	public ObjectMapper objectMapper() {
		return mapper;
	}

	public ObjectNode convert(Map map) {
		return (ObjectNode) mapper.valueToTree(map);
	}

	public int chunkSize() {
		return chunkSize;
	}

	/**
	 * Turns transport IOExceptions into whatever the caller's function returns; a null from the
	 * function suppresses the error and yields a synthetic response built from the request body.
	 */
	public ObjectNode post(String apiPath, Object body, Function<Exception, RuntimeException> exceptionFunction) {
		try {
			return postRetry(apiPath, body);
		} catch (IOException io) {
			RuntimeException ex = exceptionFunction.apply(io);
			if (ex == null) {
				return createVirtualResponse(body);
			} else
				throw ex;
		}
	}


	public ArrayNode postBatch(String apiPath, ArrayNode body,
							   Function<Exception, RuntimeException> exceptionFunction) {
		try {
			return postRetryBatch(apiPath, body);
		} catch (IOException io) {
			RuntimeException ex = exceptionFunction.apply(io);
			if (ex == null) {
				// On suppressed failure the batch result is a one-element array holding the
				// synthetic response, not one entry per request item.
				return objectMapper().createArrayNode().add(createVirtualResponse(body));
			} else
				throw ex;
		}
	}

	/**
	 * Tries up to maxRetry times; a null from the per-attempt post means a retryable server status
	 * was seen, so it sleeps and tries again. The last attempt rethrows instead of returning null,
	 * so null comes back only when maxRetry is 0 and the loop never runs.
	 */
	public ObjectNode postRetry(String apiPath, Object request)
			throws IOException {
		ObjectNode result = null;
		for (int i = 1; i <= maxRetry && result == null; i++) {
			result = post(i, apiPath, request);
			if (result == null) {
				try {
					Thread.sleep(this.retryInterval);
				} catch (InterruptedException e) {
					// The interrupt is turned into an unchecked exception, ending the retry loop
					// without another attempt.
					throw new RuntimeException("Unexpected interruption");
				}
			}
		}
		return result;
	}

	/**
	 * Same attempt-and-sleep loop as postRetry, but for responses whose top level is a JSON array.
	 */
	public ArrayNode postRetryBatch(String apiPath, Object request)
			throws IOException {
		ArrayNode result = null;
		for (int i = 1; i <= maxRetry && result == null; i++) {
			result = postBatch(i, apiPath, request);
			if (result == null) {
				try {
					Thread.sleep(this.retryInterval);
				} catch (InterruptedException e) {
					throw new RuntimeException("Unexpected interruption");
				}
			}
		}
		return result;
	}

	/**
	 * Returns null only when handleRetry decided the failure is retryable; IOExceptions are passed
	 * on unchanged.
	 */
	private ObjectNode post(int retry, String apiPath, Object request) throws IOException {
		try {
			return post(apiPath, request);
		} catch (PfxClientException e) {
			handleRetry(retry, e);
		} catch (IOException e) {
			throw e;
		}
		return null;
	}

	private ArrayNode postBatch(int retry, String apiPath, Object request) throws IOException {
		try {
			return postBatch(apiPath, request);
		} catch (PfxClientException e) {
			handleRetry(retry, e);
		} catch (IOException e) {
			throw e;
		}
		return null;
	}

	private void handleRetry(int retry, PfxClientException e) throws PfxClientException {
		if (retry == maxRetry ||
				e.getServerStatus() == null || TFA_ERROR_CODE != e.getServerStatus()) {
			throw e;
		}
	}

	private ArrayNode postBatch(String apiPath, Object body) throws IOException {
		ResponseHolder retVal = postRaw(apiPath, body);
		// Validates every element of the array separately, so one element without an accepted
		// status fails the whole batch.
		for (JsonNode node : retVal.getResponse()) {
			if (!isNoContentResponse(retVal))
				validateResponse(node);
		}
		// A 204 No Content yields an empty array instead of whatever was parsed from the empty
		// body.
		return isNoContentResponse(retVal) ? mapper.createArrayNode() : (ArrayNode) retVal.getResponse();

	}

	private ObjectNode post(String apiPath, Object body) throws IOException {
		ResponseHolder retVal = postRaw(apiPath, body);
		if (!isNoContentResponse(retVal))
			validateResponse(retVal.getResponse());

		// A 204 yields an empty object; any other success must have parsed to an object for the
		// cast.
		return (ObjectNode) (isNoContentResponse(retVal) ? mapper.createObjectNode() : retVal.getResponse());

	}

	private static boolean isNoContentResponse(ResponseHolder retVal) {
		return retVal.getStatus() == HttpURLConnection.HTTP_NO_CONTENT;
	}

	private ResponseHolder postRaw(String apiPath, Object body) throws IOException {
		// The transformation sees the client, method and path, and may replace the body before it
		// is serialized.
		body = bodyTransformation.apply(this, "POST", apiPath, body);

		Request.Builder builder = newRequest(apiPath);
		// A null body becomes an empty string, so the POST carries an empty JSON-typed body.
		if (body == null)
			body = "";
		// String bodies are sent as given, assumed to be JSON already; all other objects are
		// serialized with the mapper.
		if (body instanceof String string) {
			builder.post(RequestBody.create(JSON, string));
		} else {
			builder.post(RequestBody.create(JSON, mapper.writeValueAsString(body)));
			builder.addHeader("Content-Type", "application/json; charset=utf-8");
		}

		if (StringUtils.isNotBlank(sourceTransactionId)) {
			builder.addHeader(HTTP_HEADER_GALSAZO_SOURCE_TRANSACTION_ID, sourceTransactionId);
		}

		builder.addHeader("Accept", "application/json");
		// Asking for identity encoding keeps responses uncompressed, which debug() relies on when
		// the BODY logging level is chosen.
		if (!acceptGzipEncoding)
			builder.addHeader("Accept-Encoding", "identity");

		try (Response response = execute(builder)) {
			ResponseBody responseBody = response.body();
			if (response.isSuccessful()) { //if successful let's send jwt updated in headers
				// Runs before the body is parsed, so a JWT cookie set by this response reaches the
				// interceptors even if parsing later fails.
				updateJwtToken(); //in case there is a new one
			}
			if (!response.isSuccessful() || responseBody == null) {
				// The body is read as text so it can appear in the exception message and, if it is
				// valid JSON, be attached as a tree.
				String bodyString = responseBody != null ? responseBody.string() : null;
				PfxClientException ex = new PfxClientException("HTTP request failed, HTTP status code: %d , body: %s"
						.formatted(response.code(), bodyString)).withHttpStatus(response.code());
				if (bodyString != null) {
					// A body that is not valid JSON only loses the structured attachment; the text
					// is still in the message.
					try {
						JsonNode jsonBody = mapper.readTree(bodyString);
						ex = ex.withBody(jsonBody);
					} catch (Exception ignore) {
					}
				}

				// Clearing the JWT after a 401 lets the next request fall back to the
				// authenticator's other credentials.
				if (response.code() == 401 && authenticator.isJwt()) {
					//if request was expanded with an expired Jwt then remove it from session
					// to try with a different authentication method next time.
					authenticator.setJwt(null);
				}

				throw ex;
			}

			// Parses the body as a stream of characters; the status is kept alongside so callers
			// can detect 204.
			return new ResponseHolder(mapper.readTree(responseBody.charStream()), response.code());
		}
	}

	/**
	 * Performs get request.
	 * @param apiPath path relative to the partition URL
	 * @param downloadHandler handles the downloaded data
	 */
	public void get(String apiPath, FileDownloadHandler downloadHandler) throws IOException {
		Request.Builder builder = newRequest(apiPath);
		try(Response response = execute(builder)) {
			ResponseBody body = response.body();
			// Non-2xx responses fail with the status and body text before any content reaches the
			// handler.
			if (!response.isSuccessful()) {
				String bodyString = body != null ? body.string() : null;
				throw new PfxClientException("HTTP request failed, HTTP status code: %d , body: %s"
						.formatted(response.code(), bodyString)).withHttpStatus(response.code());
			}
			if (body == null) {
				throw new PfxClientException("Unexpected empty response body");
			}

			String filename = null;
			String contentDisposition = response.header("Content-Disposition");
			if (contentDisposition != null) {
				Matcher matcher = FILENAME_PATTERN.matcher(contentDisposition);
				if (matcher.matches()) {
					filename = matcher.group(1);
				}
			}

			// The handler must consume the stream inside this call; the body is closed right
			// after, whether or not the handler throws.
			try (InputStream is = body.byteStream()) {
				downloadHandler.handle(filename, is);
			} finally {
				body.close();
			}
		}
	}

	public String getToken() {
		return authenticator.getJwt();
	}

	public String upload(String apiPath, Map<String, String> queryParams, FileUploadProvider upload)
			throws IOException {
		return upload(apiPath, queryParams, upload, false);
	}

	/**
	 * Sends one multipart form part, using the provider's field name, filename and data; a null
	 * media type string leaves the part without a content type.
	 */
	public String upload(String apiPath, Map<String, String> queryParams, FileUploadProvider upload, Boolean validateResponse)
			throws IOException {
		Request.Builder builder = newRequest(apiPath, queryParams);
		RequestBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart(upload.getFieldName(), upload.getFilename(),
						RequestBody.create(Optional.ofNullable(upload.getMediaType())
								.map(MediaType::parse).orElse(null), upload.getData()))
				.build();
		builder.post(requestBody);
		return processUpload(builder, validateResponse);
	}

	public String upload(String apiPath, Map<String, String> queryParams, RequestBody requestBody)
			throws IOException {
		return upload(apiPath, queryParams, requestBody, false);
	}


	public String upload(String apiPath, Map<String, String> queryParams, RequestBody requestBody, Boolean validateResponse)
			throws IOException {
		Request.Builder builder = newRequest(apiPath, queryParams);
		builder.post(requestBody);
		return processUpload(builder, validateResponse);
	}

	private String processUpload(Request.Builder builder, Boolean validateResult) throws IOException {
		try (Response response = execute(builder)) {
			ResponseBody responseBody = response.body();
			// The body text is read before the success check so that failures can report it.
			String bodyString = responseBody != null ? responseBody.string() : null;
			if (!response.isSuccessful() || responseBody == null) {
				throw new PfxClientException("HTTP request failed, HTTP status code: %d , body: %s"
						.formatted(response.code(), bodyString)).withHttpStatus(response.code());
			}
			// Application-level validation is optional; without it the raw body text is returned
			// even if it holds an error status.
			if (validateResult) {
				ResponseHolder responseHolder = new ResponseHolder(mapper.readTree(bodyString), response.code());
				if (!isNoContentResponse(responseHolder))
					validateResponse(responseHolder.getResponse());
			}
			return bodyString;
		}
	}

	private void validateResponse(JsonNode response) throws IOException {
		// path() yields a missing node instead of null, so an absent "response" field is detected
		// here rather than by a NullPointerException.
		JsonNode jsonResponse = response.path("response");
		if (jsonResponse.isMissingNode()) {
			throw new IllegalStateException("No application response found in HTTP response!");
		} else if (!jsonResponse.isObject()) {
			throw new IllegalStateException("Non-object application response found in HTTP response!");
		}

		// A missing or non-numeric status reads as -1 and is rejected; only 0 and -8 pass.
		int status = jsonResponse.path("status").asInt(-1);
		if (status != 0 && status != -8)
			throw PfxClientException.applicationRequestFailed(status, jsonResponse);
	}

	private ObjectNode createVirtualResponse(Object body) {

		// Marks the result with "fake": true so callers can tell it from a real server reply.
		ObjectNode virtualResponse = mapper.createObjectNode()
				.put("fake", true);

		if (body instanceof ObjectNode node) {
			virtualResponse.putObject("response").set("data", node);
		} else {
			virtualResponse.putObject("response").putNull("data");
		}

		return virtualResponse;
	}

	protected Response execute(Request.Builder builder) throws IOException {
		return execute(client.newCall(builder.build()));
	}

	@SuppressWarnings("resource")
	protected Response execute(Call call) throws IOException {
		try {
			// Counted before executing, so calls that fail still count toward the logout decision.
			calls.increment();
			return call.execute();
		} catch (SSLHandshakeException e) {
			// Handshake failures are rethrown as the client's own exception type, built with the
			// failing call.
			throw PfxClientException.convertSSLHandshakeException(e, call);
		}
	}

	@Override
	public void close() {
		// Logout runs first, while the counter still reflects the calls made; the counter is reset
		// afterwards.
		logout();
		calls = new LongAdder(); //reset calls counter
		for (AutoCloseable closeable : closeables) {
			try {
				closeable.close();
			} catch (Exception e) {
				// A failure to close one resource is logged and the loop goes on to the rest.
				log.warn("Unable to close %s".formatted(closeable), e);
			}
		}
	}

	/**
	 * Passes a new JWT found in the session cookies to the authenticating
	 * network interceptors. Should be called after any request which can change the JWT.
	 */
	public synchronized void updateJwtToken() {
		// The cast works because build() installs a PfxSession as the cookie jar, unless
		// customize() later replaced it.
		String prevJwt = authenticator.getJwt();
		String jwt = ((PfxSession) client.cookieJar()).getCookie("X-GalsaZo-jwt");
		// Only a non-empty cookie that differs from the current JWT is pushed, and never when
		// basic-auth-only is set; only authenticators registered as network interceptors receive
		// it.
		if (!useOnlyBasicAuth && !StringUtils.isEmpty(jwt) && !jwt.equals(prevJwt)) { //If new Jwt is added and it is not currently used, then all interceptors must be updated
			client.networkInterceptors().forEach(interceptor -> {
				if (interceptor instanceof PfxAuth auth) {
					auth.setJwt(jwt);
				}
			});
		}
	}


	public String getLatestJwtToken() {
		return ((PfxSession) client.cookieJar()).getCookie("X-GalsaZo-jwt");
	}
	
	/**
	 * Any POST refreshes the session cookie; the empty ping is sent, its response validated, and
	 * the new JWT then synced into the interceptors.
	 */
	public void refreshJwtToken() throws IOException {
		post("ping",  new HashMap<>());
		updateJwtToken();
	}

	private Request.Builder emptyRequestBuilder(String apiPath) {
		return newRequest(apiPath)
				.post(RequestBody.create(JSON, "{}"))
				.addHeader("Accept", "application/json");
	}


	public void doLogout()
	{
		// Posts "{}" to the logout path; a non-success status or an IOException is only logged, so
		// close() never fails because of logout.
		try (Response response = execute(emptyRequestBuilder("logout"))) {
			if (!response.isSuccessful()) {
				ResponseBody body = response.body();
				String content = body == null ? "" : body.string();
				log.warn("Error during logout, status code: %d,  body: %s".formatted(response.code(), content));
			}
		} catch (IOException e) {
			log.warn("Error during logout", e);
		}
	}

	public void logout() {
		// Skipped when no call was made, and when a JWT is in use.
		if (calls.longValue() != 0 && !authenticator.isJwt())
			doLogout();
	}

	public PfxCommonService getCommonService() {
		return commonService;
	}

	public OkHttpClient getOkHttpClient() {
		return client;
	}

	public static class Builder {

		/**
		 * Sorted into enum declaration order so the error message in debug() lists levels from
		 * least to most verbose.
		 */
		private static final List<HttpLoggingInterceptor.Level> LOGGING_LEVELS =
				Stream.of(HttpLoggingInterceptor.Level.values()).sorted().collect(Collectors.toList());

		String partition;
		HttpUrl baseUrl;
		OkHttpClient.Builder builder;
		ObjectMapper mapper;
		/**
		 * A value of -1 is passed on unchanged when chunkSize() is never called.
		 */
		int chunkSize = -1;
		boolean acceptGzipEncoding = true;
		List<AutoCloseable> closeables = new ArrayList<>(1);
		String credentials = null;
		String twoFactorVerificationCode = null;
		String twoFactorSecretToken = null;
		String jwt = null;
		PfxAuth authenticator;
		boolean preemptiveAuthentication;
		BodyTransformation bodyTransform;
		int retryInterval;
		int maxRetry;
		String sourceTransactionId;
		PfxSession pfxSession;
		Interceptor interceptor;
		boolean useOnlyBasicAuth;
		boolean overrideFiles = false;
		String platformToken;

		public Builder(String rootUrl, String partition) {
			if (!rootUrl.endsWith("/")) {
				rootUrl += "/";
			}
			if (!rootUrl.endsWith("galsazo/")) {
				rootUrl += "galsazo/";
			}
			String url = rootUrl + partition + "/";
			baseUrl = HttpUrl.parse(url);
			if (baseUrl == null)
				throw new IllegalArgumentException("unexpected url: " + url);

			// HTTPS URLs default to preemptive authentication, and plain HTTP URLs default to
			// challenge-based authentication.
			preemptiveAuthentication = baseUrl.isHttps();
			this.partition = partition;
			this.builder = new OkHttpClient.Builder()
					.addInterceptor(new ContentLengthInterceptor());

			this.builder.readTimeout(30, TimeUnit.SECONDS);
			this.builder.writeTimeout(30, TimeUnit.SECONDS);
			this.builder.connectTimeout(30, TimeUnit.SECONDS);

			retryInterval = DEFAULT_RETRY_INTERVAL;
			maxRetry = DEFAULT_MAX_RETRY;
		}

		public Builder debug(String value) {
			// Any earlier logging interceptor is removed first, so repeated calls replace the
			// level instead of logging twice; null just turns logging off.
			this.builder.networkInterceptors()
					.removeIf(x -> x instanceof HttpLoggingInterceptor);

			if (value != null) {
				HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
				if ("".equals(value)) {
					interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
				} else {
					// Matches a level name ignoring case, e.g. "headers" selects HEADERS; an
					// unknown name throws and lists the valid levels.
					HttpLoggingInterceptor.Level level = LOGGING_LEVELS.stream()
							.filter(x -> x.toString().equalsIgnoreCase(value))
							.findFirst()
							.orElse(null);
					if (level == null) {
						throw new RuntimeException("Unsupported logging level '%s', expected one of: %s".formatted(value, LOGGING_LEVELS));
					}

					if (level == HttpLoggingInterceptor.Level.BODY) {
						acceptGzipEncoding = false; // request uncompressed responses when bodies are logged
					}
					interceptor.setLevel(level);
				}
				this.builder.addNetworkInterceptor(interceptor);
			}
			return this;
		}

		public Builder preemptiveAuthentication(String value) {
			// Only the text "false" in any case disables it; null becomes "null" and so enables
			// it.
			this.preemptiveAuthentication = !"false".equalsIgnoreCase(String.valueOf(value));
			return this;
		}

		public Builder credentials(String user, String password) {
			// The partition prefixes the user name, e.g. user "u" in partition "p1" is encoded as
			// "p1/u".
			this.credentials = AbstractPfxAuth.authorizationHeaderValue(partition + "/" + user, password);
			return this;
		}

		public Builder twoFactorVerificationCode(String twoFactorVerificationCode) {
			this.twoFactorVerificationCode = twoFactorVerificationCode;
			return this;
		}

		public Builder twoFactorSecretToken(String twoFactorSecretToken) {
			this.twoFactorSecretToken = twoFactorSecretToken;
			return this;
		}

		public Builder jwtCredentials(String jsonWebToken) {
			this.jwt = jsonWebToken;
			return this;
		}

		public Builder proxyCredentials(String user, String password) {
			// A null user leaves proxy authentication untouched.
			if (user != null) {
				proxyAuthenticator(new ProxyBasicAuth(user, password));
			}
			return this;
		}

		public Builder proxyAuthenticator(Authenticator authenticator) {
			if (authenticator != null) {
				this.builder.proxyAuthenticator(authenticator);
			}
			return this;
		}

		public Builder retryInterval(int retryInterval) {
			// Negative values are ignored, so the default stays in effect; 0 makes retries follow
			// immediately.
			if (retryInterval >= 0) {
				this.retryInterval = retryInterval;
			}
			return this;
		}

		public Builder maxRetry(int maxRetry) {
			if (maxRetry >= 0) {
				this.maxRetry = maxRetry;
			}
			return this;
		}

		public Builder proxy(Proxy proxy) {
			this.builder.proxy(proxy);
			return this;
		}

		public Builder proxy(String proxy) {
			if (proxy != null && !proxy.isEmpty()) {
				Proxy.Type type;
				SocketAddress address;

				try {
					URI uri = new URI(proxy);

					// Any scheme starting with HTTP (e.g. https) selects an HTTP proxy, and any
					// starting with SOCKS (e.g. socks5) selects SOCKS.
					if (uri.getScheme().toUpperCase().startsWith("HTTP")) {
						type = Proxy.Type.HTTP;
					} else if (uri.getScheme().toUpperCase().startsWith("SOCKS")) {
						type = Proxy.Type.SOCKS;
					} else {
						throw new IllegalArgumentException("Proxy URL scheme must be http or socks, but: " + uri.getScheme());
					}

					// The host is resolved here, when the builder is configured, not when each
					// request is made.
					address = new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort());
				} catch (URISyntaxException e) {
					throw new IllegalArgumentException("Unable to parse Proxy URL: " + proxy, e);
				} catch (UnknownHostException e) {
					throw new IllegalArgumentException("Unknown host in proxy URL: " + proxy, e);
				}

				this.builder.proxy(new Proxy(type, address));
			}
			return this;
		}

		public Builder insecure(Object... value) {
			// With no argument, or any first argument other than "false", InsecureTLS.setup is
			// applied to the builder.
			if (value.length == 0 || !"false".equalsIgnoreCase(String.valueOf(value[0]))) {
				try {
					InsecureTLS.setup(this.builder);
				} catch (NoSuchAlgorithmException | KeyManagementException e) {
					throw new RuntimeException(e);
				}
			}
			return this;
		}

		public Builder timeout(Object value) {
			readTimeout(value);
			writeTimeout(value);
			connectTimeout(value);
			return this;
		}

		public Builder readTimeout(Object value) {
			// The value is read through its string form as whole seconds, so 45 or "45" both work;
			// null leaves the current timeout, and non-numeric text throws NumberFormatException.
			Optional.ofNullable(value).ifPresent(
					val -> this.builder.readTimeout(Long.valueOf(String.valueOf(val)), TimeUnit.SECONDS));
			return this;
		}

		public Builder writeTimeout(Object value) {
			Optional.ofNullable(value).ifPresent(
					val -> this.builder.writeTimeout(Long.valueOf(String.valueOf(val)), TimeUnit.SECONDS));
			return this;
		}

		public Builder connectTimeout(Object value) {
			Optional.ofNullable(value).ifPresent(
					val -> this.builder.connectTimeout(Long.valueOf(String.valueOf(val)), TimeUnit.SECONDS));
			return this;
		}

		public Builder chunkSize(int chunkSize) {
			this.chunkSize = chunkSize;
			return this;
		}

		public Builder acceptGzipEncoding(boolean val) {
			this.acceptGzipEncoding = val;
			return this;
		}

		public Builder objectMapper(ObjectMapper val) {
			this.mapper = val;
			return this;
		}

		public Builder recordTo(String path) {
			// Replaces any previous recording interceptor; the new one is also registered as a
			// closeable so the client's close() closes it.
			this.builder.interceptors()
				.removeIf(x -> x instanceof HttpRecordingInterceptor);
			if (path != null) {
				HttpRecordingInterceptor recordingInterceptor;
				try {
					// Uses overrideFiles as currently set, so withOverrideFiles must be called
					// before recordTo to take effect.
					recordingInterceptor = new HttpRecordingInterceptor(Path.of(path), this.baseUrl.toString(), overrideFiles);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				this.builder.interceptors()
						.add(recordingInterceptor);
				addCloseable(recordingInterceptor);
			}
			return this;
		}

		public Builder customize(Function<OkHttpClient.Builder, OkHttpClient.Builder> customizer) {
			// The customizer may return a different builder, and later configuration then applies
			// to that instance.
			this.builder = customizer.apply(this.builder);
			return this;
		}

		public Builder bodyTransformation(BodyTransformation bodyTransformation) {
			this.bodyTransform = bodyTransformation;
			return this;
		}

		public Builder addCloseable(AutoCloseable closeable) {
			// Duplicates are detected with equals, so registering the same resource twice closes
			// it only once.
			if (!this.closeables.contains(closeable)) {
				this.closeables.add(closeable);
			}
			return this;
		}

		public Builder authenticator(PfxAuth authenticator) {
			this.authenticator = authenticator;
			return this;
		}

		/**
		 * Builds the default authenticator from whatever credentials, two-factor values, JWT and
		 * platform token were set before build().
		 */
		public AuthV1 getDefaultAuthenticator() {
			AuthV1 authenticator = new AuthV1();
			authenticator.setBasicCredentials(this.credentials);
			authenticator.setTfaToken(twoFactorSecretToken);
			authenticator.setTfaVerificationCode(twoFactorVerificationCode);
			authenticator.setJwt(jwt);
			authenticator.setPlatformToken(this.platformToken);
			return authenticator;
		}

		/**
		 * @param sourceTransactionId string containing some traceable id that can be seen by client to identify published records in logs for tracing events.
		 * @return Builder for chaining
		 */
		public Builder withSourceTransactionId(String sourceTransactionId) {
			this.sourceTransactionId = sourceTransactionId;
			return this;
		}

		/**
		 * Once a Jwt is retrieved from any api call and stored in the session, the basic authentication will stop being send to the API and JWT will be used instead.
		 * When this method is used with `true` The basic authentication will be always used instead of JWT.
		 * However, it is only possible for using basic authentication if `preemptiveAuthentication` is set to `true` when building the client.
		 * @param useOnlyBasicAuth `true` to always send the basic authentication, `false` to change authentication type by design.
		 * @return The builder for chaining.
         */
		public Builder withBasicAuthOnly(boolean useOnlyBasicAuth) {
			this.useOnlyBasicAuth = useOnlyBasicAuth;
			return this;
		}

		public Builder withPfxSession(PfxSession pfxSession) {
			this.pfxSession = pfxSession;
			return this;
		}

		public Builder withInterceptor(Interceptor interceptor) {
			this.interceptor = interceptor;
			return this;
		}

		public Builder withOverrideFiles(boolean overrideFiles) {
			this.overrideFiles = overrideFiles;
			return this;
		}

		/* This method is used when you do not want to use a token for authentication but instead the basic happens on behalf
		 * of a different user.
		 *
		 * @param platformToken helper token to be used together with basic authentication
		 */
		public Builder withPlatformToken(String platformToken)
		{
			this.platformToken = platformToken;
			return this;
		}

		public PfxClient build() {
			if (mapper == null) {
				// Raises Jackson's maximum string length so large server responses can be parsed;
				// a mapper given through objectMapper() is used as it is.
				StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
						.maxStringLength(MAX_STRING_LENGTH)
						.build();
				JsonFactory jsonFactory = JsonFactory.builder()
						.streamReadConstraints(streamReadConstraints)
						.build();
				mapper = JsonMapper.builder(jsonFactory).build();
			}

			PfxSession pfxSession = Optional.ofNullable(this.pfxSession)
					.orElse(new PfxSession());
			// The same session object serves as both the cookie jar and a network interceptor.
			this.builder.cookieJar(pfxSession);
			//make sure that pfxSession is the first network interceptor
			builder.networkInterceptors()
					.removeIf(x -> x instanceof PfxSession);
			builder.networkInterceptors()
					.add(0, pfxSession);

			// A custom interceptor is added as an application interceptor, after the
			// content-length interceptor from the constructor.
			Optional.ofNullable(interceptor)
					.ifPresent(i -> this.builder.addInterceptor(i));

			if (this.authenticator == null) {
				authenticator(getDefaultAuthenticator());
			}

			// The authenticator runs on every request when authentication is preemptive or a JWT
			// exists; otherwise OkHttp calls it only after a challenge. Inserting it at index 0
			// places it ahead of the session interceptor.
			if (preemptiveAuthentication || authenticator.isJwt()) { //if we know we have jwt or will have it then the authenticator must be set as an interceptor
				builder.networkInterceptors()
						.removeIf(x -> x instanceof Authenticator);
				builder.networkInterceptors()
						.add(0, authenticator);
			} else {
				this.builder.authenticator(authenticator);
			}

			// Restricts connections to HTTP/1.1.
			builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));

			return new PfxClient(this);
		}
	}

	private static class ProxyBasicAuth implements Authenticator {
		private final String credential;

		ProxyBasicAuth(String user, String password) {
			credential = AbstractPfxAuth.authorizationHeaderValue(user, password);
		}

		@Override
		public Request authenticate(Route route, Response response) {
			Response prior = response.priorResponse();
			// Returning null after an earlier 407 makes OkHttp give up, instead of resending the
			// same credentials in an endless loop.
			if (prior != null && prior.code() == HttpURLConnection.HTTP_PROXY_AUTH) {
				return null;
			}

			return response.request().newBuilder()
					.header("Proxy-Authorization", credential)
					.build();
		}
	}

	/**
	 * Keeps the HTTP status next to the parsed JSON, because a 204 has to be recognized after the
	 * body is read.
	 */
	private static class ResponseHolder {
		private final JsonNode response;
		private final int status;

		public ResponseHolder(JsonNode response, int status) {
			this.response = response;
			this.status = status;
		}

		public JsonNode getResponse() {
			return response;
		}

		public int getStatus() {
			return status;
		}
	}
}
