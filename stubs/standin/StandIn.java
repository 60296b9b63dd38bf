// Stand-in for the partition server and the platform API, for running and testing the tool here.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Store.M;

/**
 * In-memory stand-in, on 127.0.0.1 only, for the partition server's JSON API
 * ({@code POST /galsazo/<partition>/<command>}, answers {@code {"response":{"status":0,"data":...}}})
 * and for the platform API ({@code /api[/v1]/partitions/<P>/simple-workflows|schedulers|event-listeners}).
 * Each partition has its own {@link Store}; records live under their type code (TC), e.g. "U", "LT",
 * "DMDS". Aliases: lookup table rows are TC "LTV" (with lookupTableId), data-source entitlements
 * "ENT", rebate agreement templates "RAT", data-load schedules "CS" (calculableTypedId = the
 * load's typedId), preferences "PREF", publishing templates the AP row "publishingTemplates_<type>".
 * Configuration keys (configurationmanager.*) are kept apart from AP. Authentication is not checked.
 */
public final class StandIn {
    private static final Pattern PARTITION = Pattern.compile("^/galsazo/([^/]+)/(.*)$");
    private static final Pattern PLATFORM = Pattern.compile(
            "^/api/(?:v1/)?partitions/(.+?)/(simple-workflows|schedulers|event-listeners)(?:/(.+))?$");
    private static final List<String> ROLES = List.of("ADMIN", "USERADMIN", "RM_RAT");
    /** What a delete takes along: "childTC field parentField" (CS schedules of any calculable by default). */
    private static final Map<String, List<String>> CHILDREN = Map.of(
            "LT", List.of("LTV lookupTableId id", "MLTVM lookupTableId id", "JLTVM lookupTableId id"),
            "CRCS", List.of("CRCIM conditionRecordSetId id"), "MPL", List.of("MPLAM pricelistId id"),
            "CFOT", List.of("CFOTAM customFormTypeId id"), "MCA", List.of("CFOMCAAM moduleCategoryId id"),
            "RRS", List.of("RRAM rebateRecordSetId id"), "CORS", List.of("CORAM compensationRecordSetId id"),
            "DMSIM", List.of("SCN ownerTypedId typedId"), "DMDS", List.of("ENT sourceName uniqueName"));

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Map<String, Store> partitions = new TreeMap<>();
    /** resource -> partition name -> item name -> item */
    private final Map<String, Map<String, Map<String, ObjectNode>>> platform = new TreeMap<>();
    private volatile boolean log;
    private volatile String release = "16.1";

    private StandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
    public static StandIn start(int port) throws IOException { return new StandIn(port); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Prints each request line to stderr. */
    public StandIn log(boolean on) { log = on; return this; }

    /** The release that login/extended answers, e.g. "13.0" for the parts that older servers have. */
    public StandIn release(String release) { this.release = release; return this; }

    /** Usage: StandIn [port] [-v] [-release 13.0]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("-") ? Integer.parseInt(args[0]) : 8600;
        int release = Arrays.asList(args).indexOf("-release");
        StandIn s = start(port).log(Arrays.asList(args).contains("-v"));
        if (release >= 0) s.release(args[release + 1]);
        System.out.println("Stand-in partition server and platform API listening on http://127.0.0.1:" + s.port());
    }

    // ---- read-only inspection for tests ------------------------------------------------------

    /** Copies of the stored records of one type code, across partitions, by id. */
    public synchronized List<ObjectNode> rows(String typeCode) {
        List<ObjectNode> out = new ArrayList<>();
        partitions.keySet().forEach(p -> out.addAll(rows(p, typeCode)));
        out.sort(Comparator.comparingLong(o -> o.path("id").asLong()));
        return out;
    }

    public synchronized List<ObjectNode> rows(String partition, String typeCode) {
        Store s = partitions.get(partition);
        List<ObjectNode> out = new ArrayList<>();
        if (s != null) s.tables.getOrDefault(typeCode, new TreeMap<>()).values().forEach(o -> out.add(o.deepCopy()));
        return out;
    }

    /** Items of "simple-workflows", "schedulers" or "event-listeners", across partitions. */
    public synchronized List<ObjectNode> platformItems(String resource) {
        List<ObjectNode> out = new ArrayList<>();
        platform.getOrDefault(resource, Map.of()).values().forEach(m -> m.values().forEach(o -> out.add(o.deepCopy())));
        return out;
    }

    /** A configuration value (configurationmanager.set, or an AP row of that uniqueName), first partition that has it. */
    public synchronized String config(String key) {
        for (String p : partitions.keySet()) {
            String v = config(p, key);
            if (v != null) return v;
        }
        return null;
    }

    public synchronized String config(String partition, String key) {
        Store s = partitions.get(partition);
        if (s == null) return null;
        ObjectNode c = s.config.get(key);
        if (c != null) return c.path("value").asText();
        ObjectNode ap = apRow(s, key);
        return ap == null ? null : ap.path("value").asText(null);
    }

    /** The i18n overrides of one locale, across partitions. */
    public synchronized Map<String, String> i18n(String locale) {
        Map<String, String> out = new TreeMap<>();
        partitions.values().forEach(s -> out.putAll(s.i18n.getOrDefault(locale, new TreeMap<>())));
        return out;
    }

    // ---- HTTP ---------------------------------------------------------------------------

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int http;
        ApiError(int http, String msg) { super(msg); this.http = http; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (log) System.err.println(method + " " + ex.getRequestURI() + (body.length > 0 && body.length < 2000 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            try {
                if (path.startsWith("/api/")) {
                    platform(ex, method, path, body);
                    return;
                }
                Matcher m = PARTITION.matcher(path);
                if (!m.matches()) throw new ApiError(404, "Unknown URL " + path);
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String api = m.group(2);
                ObjectNode resp;
                synchronized (this) {
                    Store s = partition(m.group(1));
                    if (method.equals("GET") && api.startsWith("files/")) {
                        Object[] f = s.files.get(api.substring(6));
                        if (f == null) throw new ApiError(404, "Object not found: " + api);
                        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f[0] + "\"");
                        send(ex, 200, (byte[]) f[1], "application/octet-stream");
                        return;
                    }
                    if (api.startsWith("configurationmanager.uploadtemplate/")) {
                        resp = upload(s, api, q, ex.getRequestHeaders().getFirst("Content-Type"), body);
                    } else {
                        JsonNode req = body.length == 0 ? M.createObjectNode() : M.readTree(body);
                        resp = api(s, api, q, req == null || !req.isObject() ? M.createObjectNode() : req);
                    }
                }
                send(ex, 200, M.createObjectNode().set("response", resp));
            } catch (ApiError e) {
                System.err.println("stand-in: " + e.http + " " + method + " " + ex.getRequestURI() + ": " + e.getMessage());
                send(ex, e.http, error(e.getMessage()));
            } catch (Exception e) {
                System.err.println("stand-in: 500 " + method + " " + ex.getRequestURI());
                e.printStackTrace();
                send(ex, 500, error(String.valueOf(e)));
            }
        } finally {
            ex.close();
        }
    }

    private static ObjectNode error(String msg) {
        ObjectNode r = M.createObjectNode();
        r.putObject("response").put("status", -1).put("data", msg).putArray("errors").add(msg);
        return r;
    }

    private static void send(HttpExchange ex, int code, JsonNode json) throws IOException {
        send(ex, code, M.writeValueAsBytes(json), "application/json;charset=UTF-8");
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    private Store partition(String name) {
        return partitions.computeIfAbsent(name, n -> {
            Store s = new Store();
            ROLES.forEach(r -> s.add("R", M.createObjectNode().put("uniqueName", r).put("label", r)));
            return s;
        });
    }

    // ---- partition API -------------------------------------------------------------------

    private static ObjectNode ok(JsonNode data) {
        return M.createObjectNode().put("status", 0).set("data", data);
    }

    private static ObjectNode one(JsonNode item) { return ok(M.createArrayNode().add(item)); }

    private ObjectNode api(Store s, String api, Map<String, String> q, JsonNode req) {
        String[] seg = api.split("/");
        String head = seg[0], a1 = seg.length > 1 ? seg[1] : null, a2 = seg.length > 2 ? seg[2] : null;
        JsonNode data = req.path("data");
        switch (head) {
            case "login":
                if ("extended".equals(a1)) return one(M.createObjectNode().set("extendedData",
                        M.createObjectNode().put("Release", release).put("ReleaseWithPatch", release + ".0")));
                ObjectNode user = M.createObjectNode();
                ROLES.forEach(user.putArray("allRoleNames")::add);
                ROLES.forEach(user.putArray("roleNames")::add);
                return one(user);
            case "logout": case "ping": case "accountmanager.changepassword": case "uploadmanager.deleteslot":
                return ok(M.createArrayNode());
            case "fetch":
                return a2 != null ? single(s, a1, a2) : fetch(s, a1, req, null);
            case "add": case "datamart.newfc": case "treemanager.addtreenode":
                return one(add(s, a1, data));
            case "update": case "datamart.updatefc":
                return one(update(s, a1, a2, req));
            case "delete":
                if ("batch".equals(a2)) {
                    s.table(a1).values().removeIf(o -> Store.matches(o, data.path("filterCriteria")));
                    return ok(M.createArrayNode());
                }
                return one(delete(s, a1, data));
            case "datamart.deletefc":
                return one(delete(s, a1, data));
            case "datamart.getfcs":
                int dot = a1.indexOf('.');
                return dot > 0 ? single(s, a1.substring(dot + 1), a1.substring(0, dot)) : fetch(s, a1, req, null);
            case "datamart.getrollups": return fetch(s, "DMR", req, null);
            case "datamart.getdataloads": case "datamart.listdataloads": return fetch(s, "DMDL", req, null);
            case "datamart.importdataloads": return importDataLoads(s, data);
            case "datamart.fetchentitlements": return fetch(s, "ENT", req, null);
            case "datamart.addentitlements": return one(add(s, "ENT", data));
            case "datamart.updateentitlements": return one(update(s, "ENT", null, req));
            case "datamart.deleteentitlements": return one(delete(s, "ENT", data));
            case "scenario.fetch": return fetch(s, "SCN", req, M.createObjectNode().put("ownerTypedId", a1));
            case "rebateagreementtemplate.fetch": return a1 != null ? single(s, "RAT", a1) : fetch(s, "RAT", req, null);
            case "rebateagreementtemplate.add": return one(add(s, "RAT", data));
            case "rebateagreementtemplate.update": return one(update(s, "RAT", a1, req));
            case "rebateagreementtemplate.delete": return one(delete(s, "RAT", data));
            case "rebaterecord.savecalc": return one(upsert(s, "RRSC", data, null));
            case "compensationrecord.savecalc": return one(upsert(s, "CORSC", data, null));
            case "contract.savecalc": return one(upsert(s, "CTC", data, null));
            case "lookuptablemanager.fetch":
                return fetch(s, "LTV", req, M.createObjectNode().put("lookupTableId", a1));
            case "lookuptablemanager.add":
                return one(a1 == null ? add(s, "LT", data) : add(s, "LTV", Store.clean(data).put("lookupTableId", Long.parseLong(a1))));
            case "lookuptablemanager.update": return one(update(s, a1 == null ? "LT" : "LTV", null, req));
            case "lookuptablemanager.delete": return one(delete(s, "LT", data));
            case "productmanager.fetchpxam": return fetch(s, "PXAM", req, null);
            case "customermanager.fetchcxam": return fetch(s, "CXAM", req, null);
            case "sellermanager.fetchsxam": return fetch(s, "SXAM", req, null);
            case "treemanager.fetchtree": return fetch(s, a1, req, null);
            case "customform.fetch": return fetch(s, "CFO", req, null);
            case "prefmanager.addorupdate": return one(upsert(s, "PREF", data, "preferenceName"));
            case "prefmanager.fetchAll": return fetch(s, "PREF", req, M.createObjectNode().put("preferenceType", a1));
            case "formulamanager.fetch": return single(s, "F", a1);
            case "workflowbuildermanager.fetch": return single(s, "WF", a1);
            case "formulamanager.update": return one(update(s, "F", a1, req));
            case "workflowbuildermanager.update": return one(update(s, "WF", a1, req));
            case "formulamanager.delete": return one(delete(s, "F", M.createObjectNode().put("typedId", a1 + ".F")));
            case "workflowbuildermanager.delete": return one(delete(s, "WF", M.createObjectNode().put("typedId", a1 + ".WF")));
            case "accountmanager.assigngroup": return one(assign(s, a1, a2, "groups", data));
            case "accountmanager.assignrole": return one(assign(s, a1, a2, "roles", data));
            case "accountmanager.assignbusinessrole": return one(assign(s, a1, a2, "businessRoles", data));
            case "accountmanager.deletegroup": return one(delete(s, "UG", data));
            case "accountmanager.deletebusinessrole": return one(delete(s, "BR", data));
            case "i18nmanager.fetchWithExtraData": {
                ObjectNode r = M.createObjectNode();
                ArrayNode ld = r.putArray("localeData");
                s.i18n.getOrDefault(locale(q), new TreeMap<>()).forEach((k, v) -> ld.addObject().put("key", k).put("overriddenValue", v));
                return one(r);
            }
            case "i18nmanager.save": {
                Map<String, String> m = s.i18n.computeIfAbsent(locale(q), k -> new TreeMap<>());
                for (JsonNode kv : data.path("messages").path("messages")) m.put(kv.path(0).asText(), kv.path(1).asText());
                return ok(M.createArrayNode());
            }
            case "i18nmanager.delete":
                s.i18n.remove(locale(q));
                return ok(M.createArrayNode());
            case "uploadmanager.newuploadslot":
                return one(M.createObjectNode().put("id", "slot" + Store.nextId()));
            default:
                if (head.startsWith("configurationmanager.")) return configuration(s, head.substring(21), a1, a2, q, data);
                throw new ApiError(404, "Command not found: " + api);
        }
    }

    private static String locale(Map<String, String> q) { return q.getOrDefault("dataLocale", "en"); }

    /** Filter (request criteria AND extra), sort by id, slice startRow..endRow. data is always an array. */
    private ObjectNode fetch(Store s, String tc, JsonNode req, JsonNode extra) {
        List<ObjectNode> rows = s.select(tc, req.path("data"));
        if (extra != null) rows.removeIf(o -> !Store.matches(o, extra));
        int total = rows.size();
        int start = (int) Math.min(Math.max(req.path("startRow").asLong(0), 0), total);
        int end = req.hasNonNull("endRow") ? (int) Math.min(Math.max(req.path("endRow").asLong(), start), total) : total;
        ArrayNode page = M.createArrayNode();
        rows.subList(start, end).forEach(o -> page.add(view(s, tc, o.deepCopy(), true)));
        return ok(page).put("totalRows", total).put("startRow", start).put("endRow", end);
    }

    private ObjectNode single(Store s, String tc, String id) {
        ObjectNode rec = s.find(id.contains(".") ? id : id + "." + tc);
        return ok(rec == null ? M.createArrayNode() : M.createArrayNode().add(view(s, tc, rec.deepCopy(), false)));
    }

    /** How records are shown: lists of logics without elements, data loads with their schedules. */
    private static ObjectNode view(Store s, String tc, ObjectNode o, boolean list) {
        if (list && (tc.equals("F") || tc.equals("WF"))) o.remove("elements");
        ObjectNode parent = tc.equals("F") ? s.find(o.path("parentFormulaId").asText() + ".F") : null;
        if (!list && parent != null) for (JsonNode e : o.path("elements")) // names of inherited elements
            for (JsonNode pe : parent.path("elements"))
                if (e.path("parentElementId").isNumber() && pe.path("typedId").asText().startsWith(e.path("parentElementId").asText() + "."))
                    ((ObjectNode) e).put("parentElementUniqueName", pe.path("elementName").asText());
        if (tc.equals("DMDL")) o.set("schedules", Store.array(s.select("CS",
                M.createObjectNode().put("calculableTypedId", o.path("typedId").asText()))));
        if (tc.equals("MT") && o.path("modelTypeDefJson").isTextual()) try { // model types are written as JSON text, read as an object
            o.set("modelTypeDef", M.readTree(o.path("modelTypeDefJson").asText()));
        } catch (IOException e) {
            throw new ApiError(400, "Invalid modelTypeDefJson: " + e);
        }
        return o;
    }

    private ObjectNode add(Store s, String tc, JsonNode data) {
        return s.add(tc, elementIds(tc, Store.clean(data)));
    }

    /** Finds the target by data.typedId, else the path id, else oldValues.typedId; merges data into it. */
    private ObjectNode update(Store s, String tc, String pathId, JsonNode req) {
        JsonNode data = req.path("data");
        ObjectNode rec = s.find(data.path("typedId").asText(null));
        if (rec == null && pathId != null) rec = s.find(pathId.contains(".") ? pathId : pathId + "." + tc);
        if (rec == null) rec = s.find(req.path("oldValues").path("typedId").asText(null));
        if (rec == null) throw new ApiError(400, "Object not found: " + data.path("typedId").asText(pathId));
        return s.update(rec, elementIds(Store.tc(rec), Store.clean(data)));
    }

    private ObjectNode upsert(Store s, String tc, JsonNode data, String nameField) {
        ObjectNode rec = s.find(data.path("typedId").asText(null));
        if (rec == null && nameField != null) {
            ObjectNode key = M.createObjectNode().put("preferenceType", data.path("preferenceType").asText());
            key.set(nameField, data.path(nameField));
            rec = s.select(tc, key).stream().findFirst().orElse(null);
        }
        return rec != null ? s.update(rec, elementIds(tc, Store.clean(data))) : add(s, tc, data);
    }

    /** Removes the record named by data.typedId (else data.id under tc) and its CHILDREN. Unknown: echoes data. */
    private ObjectNode delete(Store s, String tc, JsonNode data) {
        ObjectNode rec = s.find(data.path("typedId").asText(null));
        if (rec == null && data.hasNonNull("id")) rec = s.find(data.path("id").asText() + "." + tc);
        if (rec == null) return data.isObject() ? (ObjectNode) data.deepCopy() : M.createObjectNode();
        s.remove(rec);
        for (String child : CHILDREN.getOrDefault(Store.tc(rec), List.of("CS calculableTypedId typedId"))) {
            String[] c = child.split(" "); // child TC, its reference field, the parent field it holds
            JsonNode ref = rec.path(c[2]);
            if (!ref.isValueNode() || ref.isNull()) continue;
            s.table(c[0]).values().removeIf(o -> o.path(c[1]).isValueNode() && Store.cmp(o.path(c[1]), ref) == 0);
        }
        return rec.deepCopy();
    }

    /** Formula and workflow elements get a typedId of their own when they have none. */
    private static ObjectNode elementIds(String tc, ObjectNode data) {
        if (tc.equals("F") || tc.equals("WF"))
            for (JsonNode e : data.path("elements"))
                if (e.isObject() && !e.path("typedId").asText("").matches("\\d+\\..+"))
                    ((ObjectNode) e).put("typedId", Store.nextId() + "." + tc + "E");
        return data;
    }

    /** Adds or removes data.uniqueName in the owner's groups / roles / businessRoles. */
    private static ObjectNode assign(Store s, String ownerTc, String id, String field, JsonNode data) {
        ObjectNode owner = s.find(id + "." + ownerTc);
        if (owner == null) throw new ApiError(400, "Object not found: " + id + "." + ownerTc);
        String name = data.path("uniqueName").asText();
        ArrayNode list = owner.path(field).isArray() ? (ArrayNode) owner.get(field) : owner.putArray(field);
        for (Iterator<JsonNode> it = list.iterator(); it.hasNext(); ) {
            JsonNode n = it.next();
            if (name.equals(n.isObject() ? n.path("uniqueName").asText() : n.asText())) it.remove();
        }
        if (data.path("assign").asBoolean(true)) list.add(name);
        return owner.deepCopy();
    }

    /** Upserts each load (typedId known = update); nested schedules become CS rows of that load. */
    private ObjectNode importDataLoads(Store s, JsonNode data) {
        ArrayNode out = M.createArrayNode();
        for (JsonNode item : data.path("dataLoads")) {
            ObjectNode it = Store.clean(item);
            JsonNode schedules = it.remove("schedules");
            ObjectNode rec = s.find(it.path("typedId").asText(null));
            ObjectNode dl = rec != null && Store.tc(rec).equals("DMDL") ? s.update(rec, it) : s.add("DMDL", it);
            String tid = dl.path("typedId").asText();
            if (schedules != null && schedules.isArray()) {
                Set<Long> keep = new HashSet<>();
                for (JsonNode sc : schedules) {
                    ObjectNode c = Store.clean(sc).put("calculableTypedId", tid);
                    ObjectNode old = s.find(c.path("typedId").asText(null));
                    ObjectNode r = old != null && Store.tc(old).equals("CS") ? s.update(old, c) : s.add("CS", c);
                    keep.add(r.path("id").asLong());
                }
                s.table("CS").values().removeIf(o -> tid.equals(o.path("calculableTypedId").asText()) && !keep.contains(o.path("id").asLong()));
            }
            out.add(view(s, "DMDL", dl, false));
        }
        return ok(out);
    }

    // ---- configuration and publishing templates ------------------------------------------

    private ObjectNode configuration(Store s, String cmd, String a1, String a2, Map<String, String> q, JsonNode data) {
        ArrayNode out = M.createArrayNode();
        switch (cmd) {
            case "get": {
                ObjectNode c = s.config.get(a1);
                if (c != null) out.add("versioned".equals(a2) ? c.deepCopy() : c.get("value"));
                return ok(out);
            }
            case "getdefault":
                return ok(out);
            case "set": {
                JsonNode content = data.path("content");
                if (content.isNull() || content.isMissingNode()) {
                    s.config.remove(a1);
                    return ok(out);
                }
                ObjectNode old = s.config.get(a1);
                ObjectNode c = M.createObjectNode().put("value", content.isTextual() ? content.asText() : content.toString())
                        .put("version", old == null ? 0 : old.path("version").asInt() + 1);
                s.config.put(a1, c);
                return one(c.deepCopy());
            }
            case "getMultiple": {
                ObjectNode m = out.addObject();
                for (JsonNode k : data.path("settingsNames"))
                    if (s.config.containsKey(k.asText())) m.set(k.asText(), s.config.get(k.asText()).get("value"));
                return ok(out);
            }
            case "moveox": { // the data migration runs at once: the extension gets its new attribute count
                Matcher t = Pattern.compile("([A-Z]+)(\\d+)").matcher(data.path("extensionTarget").asText());
                String key = Map.of("PX", "productextension", "CX", "customerextension", "SX", "sellerextension")
                        .getOrDefault(t.matches() ? t.group(1) : "", "");
                ObjectNode c = s.config.get(key);
                if (c != null) try {
                    ObjectNode exts = (ObjectNode) M.readTree(c.path("value").asText());
                    if (exts.path(data.path("extensionName").asText()).isObject()) {
                        ((ObjectNode) exts.get(data.path("extensionName").asText())).put("numberOfAttributes", Integer.parseInt(t.group(2)));
                        c.put("value", exts.toString()).put("version", c.path("version").asInt() + 1);
                    }
                } catch (IOException | ClassCastException e) {
                    throw new ApiError(400, "Invalid " + key + " configuration: " + e);
                }
                return one(Store.clean(data).put("typedId", Store.nextId() + ".MOVE"));
            }
            case "savetemplates": {
                ArrayNode templates = M.createArrayNode();
                for (JsonNode t : data.path("templates")) {
                    ObjectNode c = Store.clean(t);
                    if (c.path("id").asText("").isEmpty()) c.put("id", String.valueOf(Store.nextId()));
                    templates.add(c);
                }
                return one(saveTemplates(s, a1, templates));
            }
            case "deletetemplate": {
                String name = q.get("templateName");
                ArrayNode templates = templates(s, a1);
                for (Iterator<JsonNode> it = templates.iterator(); it.hasNext(); )
                    if (it.next().path("name").asText().equals(name)) it.remove();
                s.files.remove(a1 + "/" + name);
                return one(saveTemplates(s, a1, templates));
            }
            case "gettemplatedownloadurl": {
                String name = q.get("templateName");
                ObjectNode r = M.createObjectNode();
                if (s.files.containsKey(a1 + "/" + name)) r.put("url", "/files/" + enc(a1) + "/" + enc(name));
                return one(r);
            }
            default:
                throw new ApiError(404, "Command not found: configurationmanager." + cmd);
        }
    }

    private static ObjectNode apRow(Store s, String key) {
        return s.select("AP", M.createObjectNode().put("uniqueName", key)).stream().findFirst().orElse(null);
    }

    private static ArrayNode templates(Store s, String type) {
        ObjectNode ap = apRow(s, "publishingTemplates_" + type);
        try {
            JsonNode t = ap == null ? null : M.readTree(ap.path("value").asText("{}")).path("templates");
            return t != null && t.isArray() ? (ArrayNode) t : M.createArrayNode();
        } catch (IOException e) {
            return M.createArrayNode();
        }
    }

    /** Keeps the templates of a type as JSON text in the AP row "publishingTemplates_<type>". */
    private static ObjectNode saveTemplates(Store s, String type, ArrayNode templates) {
        ObjectNode value = M.createObjectNode().set("templates", templates);
        ObjectNode ap = apRow(s, "publishingTemplates_" + type);
        ObjectNode change = M.createObjectNode().put("uniqueName", "publishingTemplates_" + type).put("value", value.toString());
        if (ap == null) s.add("AP", change);
        else s.update(ap, change);
        return value.deepCopy();
    }

    /** Multipart upload: keeps the part's file name and bytes under "type/templateName"; sets templateInputType from its extension. */
    private static ObjectNode upload(Store s, String api, Map<String, String> q, String contentType, byte[] body) {
        String type = api.split("/")[1];
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new ApiError(400, "Expected multipart/form-data");
        String text = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + b.group(1);
        int start = text.indexOf(delim), headEnd = text.indexOf("\r\n\r\n", start);
        int end = text.indexOf("\r\n" + delim, headEnd);
        if (start < 0 || headEnd < 0 || end < 0) throw new ApiError(400, "Malformed multipart body");
        Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, headEnd));
        String filename = fn.find() ? new String(fn.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : q.get("templateName");
        byte[] bytes = text.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        s.files.put(type + "/" + q.get("templateName"), new Object[]{filename, bytes});
        ArrayNode templates = templates(s, type); // the document decides the template's input type
        for (JsonNode t : templates)
            if (t.path("name").asText().equals(q.get("templateName")))
                ((ObjectNode) t).put("templateInputType", filename.substring(filename.lastIndexOf('.') + 1).toUpperCase());
        saveTemplates(s, type, templates);
        return ok(M.createArrayNode());
    }

    // ---- platform API --------------------------------------------------------------------

    private void platform(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        Matcher m = PLATFORM.matcher(path);
        if (!m.matches()) throw new ApiError(404, "Unknown URL " + path);
        // The identification encodes the partition name and the server's base URL: both pick the items.
        String partition = m.group(1), name = m.group(3);
        JsonNode result;
        synchronized (this) {
            Map<String, ObjectNode> items = platform.computeIfAbsent(m.group(2), k -> new TreeMap<>())
                    .computeIfAbsent(partition, k -> new LinkedHashMap<>());
            switch (method) {
                case "GET":
                    if (name == null) result = Store.array(items.values());
                    else if (items.containsKey(name)) result = items.get(name).deepCopy();
                    else throw new ApiError(404, "Not found: " + name);
                    break;
                case "POST": {
                    ObjectNode item = Store.clean(body.length == 0 ? M.createObjectNode() : M.readTree(body));
                    if (name != null) items.remove(name);
                    items.put(item.path("name").asText(name), item);
                    result = item.deepCopy();
                    break;
                }
                case "DELETE":
                    result = items.remove(name);
                    if (result == null) result = NullNode.getInstance();
                    break;
                default:
                    throw new ApiError(405, "Method not allowed: " + method);
            }
        }
        send(ex, 200, result);
    }
}
