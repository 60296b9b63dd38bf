/*
 * Wraps a PfxClient with JSON helpers for the REST API. The write methods (create, post, delete,
 * update, postBatch) send the payload under "data" in a request envelope. During each call they
 * detach the payload's processing marker and restore it in a finally block. extractObjectResponse
 * then takes the single record out of response.data and stamps the caller's marker onto it. Reads
 * go through ChunkDataIterable, a builder that either pages lazily (by row ranges, or by id
 * greaterThan the last seen id) or fetches row batches concurrently on one shared pool of four
 * threads. hasRoles caches the login profile in a volatile field.
 */
package net.galsazo.pckg.client.okhttp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.naming.LimitExceededException;

import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;

import org.apache.commons.lang3.ObjectUtils;

/**
 * The base common service implementation with operations commonly used against the Galsazo server through the REST API.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class PfxCommonService {
    // Wraps any exception in a plain RuntimeException; ChunkDataIterable.exceptionMapper(null)
    // falls back to this.
    public static final Function<Exception, RuntimeException> DEFAULT_EXCEPTION_MAPPER = RuntimeException::new;
    private static final int MAX_PARALLEL_BATCHES = 4;
    // Static, so every service and iterable in the JVM shares it: at most four fetchParallel
    // batches run at once. The threads are daemons, so pending fetches do not keep the JVM alive.
    private static final ExecutorService FETCH_EXECUTOR = Executors.newFixedThreadPool(MAX_PARALLEL_BATCHES, r -> {
        Thread t = new Thread(r, "fetch-parallel");
        t.setDaemon(true);
        return t;
    });
    // Rows per request when fetchParallel() is called without a batch size.
    private static final long DEFAULT_PARALLEL_BATCH_SIZE = 200;
    private final PfxClient client;

    public PfxCommonService(PfxClient client) {
        this.client = client;
    }

    // Produces a {fieldName, operator, value} object, the same shape ChunkDataIterator builds for
    // its own id criterion and nests under data.criteria.
    public static ObjectNode buildSimpleCriterion(String fieldName, String operator, String value) {
        return JsonNodeFactory.instance.objectNode()
                .put("fieldName", fieldName)
                .put("operator", operator)
                .put("value", value);
    }

    // noBody leaves the iterator's request null and disables paging, so the first and only call to
    // postRetry passes a null request and yields one page.
    public Iterable<ObjectNode> get(String apiPath, Function<Exception, RuntimeException> exceptionMapper) {
        return new ChunkDataIterable(client, apiPath).exceptionMapper(exceptionMapper).noBody();
    }

    // No request is sent here; the caller can chain sortBy, limit, start and the other settings,
    // and the first request goes out when iterator() or fetchParallel is called.
    public ChunkDataIterable fetch(String apiPath, Function<Exception, RuntimeException> exceptionMapper) {
        return new ChunkDataIterable(client, apiPath).exceptionMapper(exceptionMapper);
    }

    /**
     * @param advancedCriterion JSON representing the advanced criteria
     */
    public ChunkDataIterable fetch(String apiPath, ObjectNode advancedCriterion, Function<Exception, RuntimeException> exceptionMapper) {
        // In id-paging mode the criterion is combined with the id criterion under an "and"
        // operator. In row-chunking mode the iterator fetches only one page.
        return new ChunkDataIterable(client, apiPath).advancedCriterion(advancedCriterion).exceptionMapper(exceptionMapper);
    }

    // Takes the first record from login/extended and prefers extendedData.Release, falling back to
    // ReleaseWithPatch. It returns null when neither is present, because asText(null) on a missing
    // node gives the default.
    public String getPartitionVersion() {
        var loginInfo = fetch("login/extended", e -> new ProcessingException(getClass().getSimpleName(),
                               "Unable to get login info.", e)).iterator();
        JsonNode extendedData = loginInfo.next().path("extendedData");
        String release = extendedData.path("Release").asText(null);
        String releaseWithPatch = extendedData.path("ReleaseWithPatch").asText(null);
        return ObjectUtils.firstNonNull(release, releaseWithPatch);
    }

    // Same as create with operationType "add".
    public ObjectNode add(String apiPath, ObjectNode value, Function<Exception, RuntimeException> exceptionMapper) {
        return create(apiPath, value, "add", exceptionMapper);
    }

    // Builds {"data": value, "operationType": operationType}; a null operationType leaves that key
    // out of the envelope.
    public ObjectNode create(String apiPath, ObjectNode value, String operationType,
                                                Function<Exception, RuntimeException> exceptionMapper) {
        ObjectNode request = client.objectMapper().createObjectNode();
        request.set("data", value);
        if (operationType != null) {
            request.put("operationType", operationType);
        }
        // value is embedded in the request by reference, so removing the marker here keeps it out
        // of the posted body. The finally block puts it back even when the post throws, so the
        // caller's object ends up as it started.
        JsonNode process = ProcessingMarkers.removeProcessField(value);
        ObjectNode response;
        try {
            response = client.post(apiPath, request, exceptionMapper);
        } finally {
            ProcessingMarkers.setProcessField(value, process);
        }
        // The detached marker is handed on so the returned record can carry a copy of it with the
        // CREATE action.
        return extractObjectResponse(response, process, ProcessingMarkers.Action.CREATE, exceptionMapper);
    }

    // Same envelope and marker handling as create, but without operationType, and it returns the
    // raw response instead of extracting response.data.
    public JsonNode post(String apiPath, ObjectNode value, Function<Exception, RuntimeException> exceptionMapper) {
        ObjectNode request = client.objectMapper().createObjectNode();
        request.set("data", value);
        JsonNode process = ProcessingMarkers.removeProcessField(value);
        ObjectNode response;
        try {
            response = client.post(apiPath, request, exceptionMapper);
        } finally {
            ProcessingMarkers.setProcessField(value, process);
        }
        return response;
    }

    // Accepts at most client.chunkSize requests; each element must be an object and is wrapped as
    // {"data": element}. An empty input returns a new empty array without contacting the server.
    public ArrayNode postBatch(String apiPath, ArrayNode batchRequests, Function<Exception, RuntimeException> exceptionMapper) {
        if (batchRequests.size() > client.chunkSize) {
            throw exceptionMapper.apply(new LimitExceededException("please limit batch size to " + client.chunkSize));
        }
        if (!batchRequests.isEmpty()) {
            final ArrayNode requestArray = client.objectMapper().createArrayNode();
            batchRequests.forEach(req -> {
                if (!req.isObject()) {
                    throw exceptionMapper.apply(new IllegalArgumentException("only supports array of objects"));
                }
                requestArray.add(client.objectMapper().createObjectNode().set("data", req));
            });

            // Only the first element's marker is detached for the post; it is restored afterwards
            // whether or not postBatch succeeds.
            JsonNode process = ProcessingMarkers.removeProcessField((ObjectNode) batchRequests.get(0));
            try {
                return client.postBatch(apiPath, requestArray, exceptionMapper);
            } finally {
                ProcessingMarkers.setProcessField((ObjectNode) batchRequests.get(0), process);
            }
        }

        return client.objectMapper().createArrayNode();
    }

    // Any exception from client.get, checked or unchecked, passes through the mapper. upload, by
    // contrast, maps only IOException.
    public void download(String apiPath, FileDownloadHandler downloadHandler, Function<Exception, RuntimeException> exceptionMapper) {
        try {
            client.get(apiPath, downloadHandler);
        } catch (Exception e) {
            throw exceptionMapper.apply(e);
        }
    }

    // Only IOException goes through the mapper; runtime exceptions from client.upload propagate
    // unchanged.
    public void upload(String apiPath, Map<String, String> queryParams, FileUploadProvider uploadProvider,
                       Function<Exception, RuntimeException> exceptionMapper) {
        try {
            client.upload(apiPath, queryParams, uploadProvider);
        } catch (IOException e) {
            throw exceptionMapper.apply(e);
        }
    }

    // Uses the single noBody request to "login" and returns its first record.
    public JsonNode getUserProfile(Function<Exception, RuntimeException> exceptionMapper) {
        return get("login", exceptionMapper).iterator().next();
    }

    // Lazily filled by hasRoles; volatile so other threads see the cached profile. Concurrent
    // first callers may each fetch the profile, and the last write stays.
    volatile JsonNode _userProfile = null;

    // Returns true as soon as any role name in the profile appears in roleNames. allRoleNames is
    // used unless it is missing entirely; roleNames is only the fallback. If the chosen node is
    // null or not an array, the result is false. Example: profile {"roleNames":["admin"]} with
    // roleNames ["admin","viewer"] gives true.
    public boolean hasRoles(List<String> roleNames, Function<Exception, RuntimeException> exceptionMapper) {
        JsonNode userProfile = _userProfile;
        if (userProfile == null) {
            userProfile = getUserProfile(exceptionMapper);
            _userProfile = userProfile;
        }
        JsonNode allRoleNames = userProfile.path("allRoleNames");
        if (allRoleNames.isMissingNode()) {
            allRoleNames = userProfile.path("roleNames");
        }
        if (allRoleNames.isArray()) {
            for (JsonNode node : allRoleNames) {
                if (roleNames.contains(node.asText())) {
                    return true;
                }
            }
        }
        return false;
    }
    // Checks one role through the same cached profile.
    public boolean hasRole(String roleName, Function<Exception, RuntimeException> exceptionMapper) {
       return hasRoles(Collections.singletonList(roleName), exceptionMapper);
    }

    // With a non-null value the envelope is {"data": value, "operationType": "remove"}. With a
    // null value no envelope is built and a null request is posted. The response goes through
    // extractObjectResponse with the DELETE action.
    public ObjectNode delete(String apiPath, ObjectNode value, Function<Exception, RuntimeException> exceptionMapper) {
        ObjectNode request;
        if (value != null) {
            request = client.objectMapper().createObjectNode();
            request.set("data", value);
            request.put("operationType", "remove");
        } else {
            request = null;
        }
        JsonNode process = ProcessingMarkers.removeProcessField(value);
        ObjectNode response;
        try {
            response = client.post(apiPath, request, exceptionMapper);
        } finally {
            ProcessingMarkers.setProcessField(value, process);
        }
        return extractObjectResponse(response, process, ProcessingMarkers.Action.DELETE, exceptionMapper);
    }

    // Treats the whole new object as the change set, ignoring the old one.
    private static final BinaryOperator<ObjectNode> SECOND = (x, y) -> y;

    public ObjectNode update(String apiPath, ObjectNode oldValue, ObjectNode newValue,
                             Function<Exception, RuntimeException> exceptionMapper) {
        // With SECOND the full newValue is sent as data.
        return update(apiPath, oldValue, newValue, SECOND, exceptionMapper);
    }

    /**
     * @param computeChanges changes are applied over `oldValue`
     */
    public ObjectNode update(String apiPath, ObjectNode oldValue, ObjectNode newValue, BinaryOperator<ObjectNode> computeChanges,
                             Function<Exception, RuntimeException> exceptionMapper) {
        // computeChanges receives (oldValue, newValue); a null or empty result means nothing
        // changed, and no request is sent.
        ObjectNode changedData = computeChanges.apply(oldValue, newValue);
        // The marker is read from newValue, not oldValue, and it is the one stamped onto the
        // result in both branches.
        JsonNode processField = newValue.path("__PROC");
        if (changedData != null && !changedData.isEmpty()) {
            // When oldValue has a typedId it is written into the change set, replacing any typedId
            // computeChanges put there.
            JsonNode typedId = oldValue.path("typedId");
            if (!typedId.isMissingNode()) {
                changedData.set("typedId", typedId);
            }

            ObjectNode request = client.objectMapper().createObjectNode();
            request.set("oldValues", oldValue);
            request.set("data", changedData);
            request.put("operationType", "update");
            // oldValue is embedded under oldValues, so its marker is detached for the post and
            // restored in finally, as in create.
            JsonNode process = ProcessingMarkers.removeProcessField(oldValue);
            ObjectNode response;
            try {
                response = client.post(apiPath, request, exceptionMapper);
            } finally {
                ProcessingMarkers.setProcessField(oldValue, process);
            }
            return extractObjectResponse(response, processField, ProcessingMarkers.Action.UPDATE, exceptionMapper);
        } else {
            // No-change path: returns an independent copy of oldValue carrying newValue's marker,
            // and marks newValue itself with the SKIP action.
            ObjectNode retVal = oldValue.deepCopy();
            if (!processField.isMissingNode()) {
                retVal.set("__PROC", processField);
                ProcessingMarkers.setAction(newValue, ProcessingMarkers.Action.SKIP);
            }
            return retVal;
        }
    }

    // Turns response.response.data into one record. A missing data field, an empty array, an array
    // of two or more, or any non-object non-array value throws through the mapper. JSON null
    // returns null. An object is returned as is. A one-element array yields its element, or null
    // if that element is JSON null.
    private ObjectNode extractObjectResponse(ObjectNode response, JsonNode process, ProcessingMarkers.Action action,
                                             Function<Exception, RuntimeException> exceptionMapper) {
        JsonNode data = response.path("response").path("data");
        if (data.isMissingNode()) {
            throw exceptionMapper.apply(new IllegalStateException("No data returned!"));
        } else if (data.isNull()) {
            return null;
        } else {
            ObjectNode retVal;
            if (data.isObject()) {
                retVal = (ObjectNode) data;
            } else if (data.isArray()) {
                ArrayNode array = (ArrayNode) data;
                switch (array.size()) {
                    case 0:
                        throw exceptionMapper.apply(new IllegalStateException("No data returned!"));
                    case 1:
                        JsonNode val = array.get(0);
                        retVal = val.isNull() ? null : (ObjectNode) val;
                        break;
                    default:
                        throw exceptionMapper.apply(new IllegalStateException("More than one result returned!"));
                }
            } else {
                throw exceptionMapper.apply(new IllegalStateException("Unknown data type returned!"));
            }
            // Markers are stamped only when the caller had one and a record came back. The record
            // receives a copy of the marker, its own id as target id, its typedId inside the
            // marker when present, and an action.
            if (!process.isMissingNode() && retVal != null) {
                // deepCopy keeps the result's marker separate from the one restored onto the
                // caller's value.
                ProcessingMarkers.setProcessField(retVal, process.deepCopy());
                ProcessingMarkers.setTargetId(retVal, retVal.path("id"));
                JsonNode typedId = retVal.path("typedId");
                if (!typedId.isMissingNode()) {
                    ProcessingMarkers.processField(retVal).set("typedId", typedId);
                }

                // "fake" is read at the top level of the response, beside "response"; when true
                // the action is SKIP instead of the requested one.
                if (response.path("fake").asBoolean()) {
                    ProcessingMarkers.setAction(retVal, ProcessingMarkers.Action.SKIP);
                } else {
                    ProcessingMarkers.setAction(retVal, action);
                }
            }
            return retVal;
        }
    }

    // Holds query settings; each iterator() call builds a new ChunkDataIterator that reads them as
    // it pages. The limit is captured when the iterator is created. Without row chunking, pages
    // follow one another by id greaterThan the largest id from the previous page. With row
    // chunking they advance by the server's returned endRow.
    public static class ChunkDataIterable implements Iterable<ObjectNode> {
        PfxClient client;
        String apiPath;
        Function<Exception, RuntimeException> exceptionMapper;
        ObjectNode advancedCriterion;
        Iterable<String> sortBy = null;
        List<String> valueFields = null;
        long startRow = 0;
        long limit = Long.MAX_VALUE;
        /**
         * Rows per page: starts at the client's chunk size and is lowered by limit().
         */
        long chunkSize;

        private ChunkDataIterable(PfxClient client, String apiPath) {
            this.client = client;
            this.apiPath = apiPath;
            this.chunkSize = client.chunkSize();
        }

        boolean noBody = false;

        public ChunkDataIterable noBody() {
            this.noBody = true;
            return this;
        }

        public ChunkDataIterable advancedCriterion(ObjectNode advancedCriterion) {
            this.advancedCriterion = advancedCriterion;
            return this;
        }

        public ChunkDataIterable exceptionMapper(Function<Exception, RuntimeException> exceptionMapper) {
            // Each factory in this class calls this, so the field is non-null whenever iteration
            // starts.
            this.exceptionMapper = exceptionMapper != null ? exceptionMapper : DEFAULT_EXCEPTION_MAPPER;
            return this;
        }

        public ChunkDataIterable sortBy(Iterable<String> sortBy) {
            this.sortBy = sortBy;
            // Any non-null sort switches to row chunking, since the id-based paging assumes rows
            // come back in id order. sortBy(null) clears row chunking set earlier by start or
            // valueFields, so call order matters.
            this.rowChunking = sortBy != null;
            return this;
        }

        public ChunkDataIterable valueFields(Iterable<String> valueFields) {
            if (valueFields != null) {
                // if we have valueFields, then we also need rowChunking. It also makes no sense in any other case to
                // use valueFields
                this.rowChunking = true;
                // copy the valueFields to avoid issues with mutability
                this.valueFields = ImmutableList.copyOf(valueFields);
            } else {
                // Clearing the fields leaves rowChunking as it was.
                this.valueFields = null;
            }
            return this;
        }

        boolean rowChunking = false;

        public ChunkDataIterable rowChunking() {
            this.rowChunking = true;
            return this;
        }

        public ChunkDataIterable start(long startRow) {
            this.startRow = startRow;
            // The start row only applies to range requests, so it forces row chunking.
            this.rowChunking = true;
            return this;
        }

        public ChunkDataIterable limit(long limit) {
            // A limit of zero or less means unlimited.
            if (limit <= 0) {
                limit = Long.MAX_VALUE;
            }
            this.limit = limit;
            // A small limit shrinks the page so the first request does not over-fetch. Example:
            // limit 50 with a client chunk size of 200 gives chunkSize 50, so endRow = startRow +
            // 50.
            this.chunkSize = Math.min(limit, client.chunkSize());
            return this;
        }

        public List<ObjectNode> fetchParallel() {
            return fetchParallel(DEFAULT_PARALLEL_BATCH_SIZE);
        }

        /**
         * Fetches [startRow, startRow+batchSize) synchronously to learn totalRows (0 if absent,
         * which returns just the first batch). It then submits the remaining ranges to
         * FETCH_EXECUTOR. Example: startRow 0, batchSize 200, totalRows 650 gives async ranges
         * 200–400, 400–600 and 600–800. Results are joined in request order into an unmodifiable
         * list; limit is not applied.
         */
        public List<ObjectNode> fetchParallel(long batchSize) {
            try {
                ObjectNode response = fetchBatch(startRow, startRow + batchSize);
                List<ObjectNode> firstBatch = extractData(response);
                long totalRows = response.path("response").path("totalRows").asLong(0);
                if (totalRows <=  startRow + batchSize) return firstBatch;

                var remainingBatches = LongStream.iterate(startRow + batchSize, start -> start < totalRows, start -> start + batchSize)
                        .mapToObj(start -> CompletableFuture.supplyAsync(() -> {
                            try {
                                return extractData(fetchBatch(start, start + batchSize));
                            } catch (IOException ex) {
                                // Exceptions thrown here reach the caller from join wrapped in a
                                // CompletionException.
                                throw exceptionMapper.apply(ex);
                            }
                        }, FETCH_EXECUTOR)).toList();

                return Stream.concat(firstBatch.stream(),
                        remainingBatches.stream()
                                .map(CompletableFuture::join)
                                .flatMap(Collection::stream))
                        .toList();
            } catch (IOException e) {
                throw exceptionMapper.apply(e);
            }
        }

        /**
         * Sends a fresh base request with an explicit row range through postRetry, without the
         * iterator's paging state.
         */
        private ObjectNode fetchBatch(long batchStartRow, long batchEndRow) throws IOException {
            ObjectNode request = buildBaseRequest();
            request.put("startRow", batchStartRow);
            request.put("endRow", batchEndRow);
            return client.postRetry(apiPath, request);
        }

        /**
         * Sorts by "id" unless sortBy was set; adds valueFields when present and puts
         * advancedCriterion directly as "data". The iterator may later replace "data" with an
         * "and" wrapper.
         */
        private ObjectNode buildBaseRequest() {
            ObjectNode req = client.objectMapper().createObjectNode();
            ArrayNode sortByElem = req.putArray("sortBy");
            if (sortBy == null) {
                sortByElem.add("id");
            } else {
                sortBy.forEach(sortByElem::add);
            }
            if (valueFields != null) {
                ArrayNode valueFieldsElem = req.putArray("valueFields");
                valueFields.forEach(valueFieldsElem::add);
            }
            if (advancedCriterion != null) {
                req.set("data", advancedCriterion);
            }
            return req;
        }

        /**
         * Expects response.data to be an array of objects; any other shape fails with a
         * ClassCastException.
         */
        private List<ObjectNode> extractData(ObjectNode response) {
            var data = response.path("response").path("data");
            return StreamSupport.stream(((ArrayNode) data).spliterator(), false)
                    .map(ObjectNode.class::cast)
                    .toList();
        }

        @Override
        public Iterator<ObjectNode> iterator() {
            // Constructing the iterator already sends the first request.
            return new ChunkDataIterator(limit);
        }

        /**
         * request is built once and mutated for each following page; response keeps the last reply
         * for endRow and totalRows; data is the current page, and null means no more rows; tryNext
         * says whether another request may be sent.
         */
        private class ChunkDataIterator implements Iterator<ObjectNode> {
            ObjectNode request = null;
            ObjectNode idCriterion = null;
            ObjectNode response = null;
            ArrayNodeIterator data;
            private boolean tryNext = true;
            private final long limit;
            private long count = 0;

            private ChunkDataIterator(long limit) {
                nextChunk();
                this.limit = limit;
            }

            /**
             * Loads the next page into data. A first call builds the request, and later calls move
             * it forward. data becomes null once paging has stopped.
             */
            private void nextChunk() {
                if (!tryNext) {
                    data = null;
                    return;
                }
                if (request == null) {
                    if (noBody) {
                        tryNext = false;
                    } else {
                        request = buildBaseRequest();
                        request.put("startRow", startRow);
                        // A non-positive chunk size leaves endRow out of the first request.
                        if (chunkSize > 0) {
                            request.put("endRow", startRow + chunkSize);
                        }

                        if (advancedCriterion != null) {
                            // With a criterion and row chunking, only this one page is fetched
                            // (tryNext becomes false), with endRow defaulting to startRow+1000
                            // when chunkSize is not positive.
                            if (rowChunking) {
                                request.put("endRow", startRow + (chunkSize > 0 ? chunkSize : 1000));
                                tryNext = false;
                            } else {
                                // Replaces the "data" set by buildBaseRequest with
                                // {"operator":"and","criteria":[advancedCriterion]}.
                                ObjectNode criteriaData = request.putObject("data");
                                criteriaData.put("operator", "and");
                                ArrayNode criteria = criteriaData.putArray("criteria");
                                criteria.add(advancedCriterion);
                            }
                        }
                    }
                } else {
                    if (rowChunking) {
                        JsonNode appResponse = response.path("response");
                        // The server's endRow becomes the next start; a missing or zero endRow
                        // throws, since paging could not advance.
                        long newStart = appResponse.path("endRow").asLong();
                        if (newStart <= 0) {
                            throw new IllegalStateException("Fetched chunked data does not have endRow!");
                        }

                        long totalRows = appResponse.path("totalRows").asLong(0);
                        // Example: chunkSize 100 and totalRows 250 request 0–100, 100–200 and
                        // 200–300. The server then reports endRow 250, which equals totalRows, so
                        // paging stops without another request.
                        if (totalRows > 0 && newStart == totalRows) {
                            data = null;
                            tryNext = false;
                            return;
                        }

                        request.put("startRow", newStart);
                        request.put("endRow", newStart + (chunkSize > 0 ? chunkSize : 1000));
                    } else {
                        // Built once on the first follow-up page: an "and" of id greaterThan X,
                        // plus the caller's criterion when set. Later pages only change X.
                        if (idCriterion == null) {
                            ObjectNode criteriaData = request.putObject("data");
                            criteriaData.put("operator", "and");
                            ArrayNode criteria = criteriaData.putArray("criteria");
                            idCriterion = criteria.addObject();
                            idCriterion.put("fieldName", "id");
                            idCriterion.put("operator", "greaterThan");

                            if (advancedCriterion != null) {
                                criteria.add(advancedCriterion);
                            }
                        }
                        if (data == null) {
                            throw new ProcessingException(apiPath, "Expected non-null data during paginated fetch", null);
                        }
                        // X is the largest numeric id from the page just consumed; lastId throws
                        // if no record on it had a typedId.
                        idCriterion.put("value", data.lastId());
                    }
                }
                try {
                    response = client.postRetry(apiPath, request);
                    JsonNode node = response.path("response").path("data");
                    // An object reply is one record and ends paging. An empty array ends
                    // iteration. A non-empty array keeps the current tryNext. Anything else ends
                    // iteration. In id mode the last request is the one that returns the empty
                    // array.
                    if (node.isObject()) {
                        // a single object is returned, wrap it and stop paging
                        ArrayNode array = ((ObjectNode) node).arrayNode().add(node);
                        tryNext = false;
                        data = new ArrayNodeIterator(array);
                    } else if (node.isArray()) {
                        ArrayNode array = (ArrayNode) node;
                        if (array.isEmpty()) {
                            data = null;
                            tryNext = false;
                        } else {
                            data = new ArrayNodeIterator(array);
                            tryNext = data.hasNext() && tryNext;
                        }
                    } else {
                        tryNext = false;
                        data = null;
                    }
                } catch (IOException e) {
                    // If the mapper returns null, iteration ends quietly instead of throwing.
                    RuntimeException toThrow = exceptionMapper.apply(e);
                    if (toThrow != null) {
                        throw toThrow;
                    } else {
                        data = null;
                        tryNext = false;
                    }
                }
            }

            @Override
            public boolean hasNext() {
                // Stops at the limit even when the current page still has rows.
                if (data == null || count >= limit) {
                    return false;
                }

                if (!data.hasNext()) {
                    // Recursion goes at most one level, because nextChunk leaves data either null
                    // or holding a non-empty page.
                    nextChunk();
                    return hasNext();
                }

                return true;
            }

            @Override
            public ObjectNode next() {
                // Returns null when paging has ended, and does not check the limit, so callers
                // rely on hasNext first.
                if (data == null) {
                    return null;
                }
                count++;
                return data.next();
            }
        }

        private class ArrayNodeIterator implements Iterator<ObjectNode> {
            private final ArrayNode node;
            private int index;
            /**
             * -1 means no record with a typedId has been read yet.
             */
            private long lastTypedId = -1;

            ArrayNodeIterator(ArrayNode node) {
                this.node = node;
                this.index = 0;
            }

            long lastId() {
                if (lastTypedId == -1) {
                    throw new IllegalStateException("Returned objects do not contain !!!typedId!!!");
                }
                return lastTypedId;
            }

            @Override
            public boolean hasNext() {
                return index < node.size();
            }

            @Override
            public ObjectNode next() {
                JsonNode jsonNode = node.get(index++);
                ObjectNode retVal;
                if (jsonNode.isObject()) {
                    retVal = (ObjectNode) jsonNode;
                    // track the highest numeric id seen, taken from the typedId prefix
                    var typedId = retVal.path("typedId").asText(null);
                    if (typedId != null) {
                        // The id is the number before the first '.', for example "1234.X" gives
                        // 1234. A typedId without '.' throws StringIndexOutOfBoundsException, and
                        // a non-numeric prefix throws NumberFormatException.
                        var val = Long.parseLong(typedId.substring(0, typedId.indexOf('.')));
                        if (val > lastTypedId) {
                            lastTypedId = val;
                        }
                    }
                } else if (valueFields != null) {
                    retVal = client.objectMapper().createObjectNode();
                    if (valueFields.size() == 1) {
                        retVal.set(valueFields.get(0), jsonNode);
                    } else {
                        ArrayNode jsonArray = (ArrayNode) jsonNode;
                        for (int i = 0; i < valueFields.size() && i < jsonArray.size(); i++) {
                            retVal.set(valueFields.get(i), jsonArray.get(i));
                        }
                    }
                } else {
                    // Without valueFields, a row that is not an object is wrapped as {"value":
                    // row}.
                    retVal = client.objectMapper().createObjectNode();
                    retVal.set("value", jsonNode);
                }
                return retVal;
            }
        }
    }

    public String getPartition() {
        return client.getPartition();
    }

    public String getBaseUrl() {
        return client.getBaseUrl();
    }
}
