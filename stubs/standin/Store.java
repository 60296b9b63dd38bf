// Stand-in for the partition server and the platform API, for running and testing the tool here.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One partition's data: records keyed by type code (TC) then id, configuration keys, i18n
 * overrides and uploaded template files. Every record carries id, typedId ("id.TC") and an int
 * version. Callers hold the StandIn lock.
 */
final class Store {
    static final ObjectMapper M = new ObjectMapper();
    private static final AtomicLong IDS = new AtomicLong(1000);
    private static final Set<String> TREES = Set.of("LTT", "SCT", "DBTREE", "QUERYTREE", "PORTLETTREE");
    private static final Set<String> KEEP = Set.of("id", "typedId", "version");
    private static long lastMillis;

    final Map<String, TreeMap<Long, ObjectNode>> tables = new HashMap<>();
    final Map<String, ObjectNode> config = new TreeMap<>();          // key -> {value, version}
    final Map<String, TreeMap<String, String>> i18n = new TreeMap<>(); // locale -> key -> override
    final Map<String, Object[]> files = new HashMap<>();              // "type/name" -> {filename, bytes}

    static long nextId() { return IDS.incrementAndGet(); }

    TreeMap<Long, ObjectNode> table(String tc) { return tables.computeIfAbsent(tc, k -> new TreeMap<>()); }

    /** Stores a copy of data (minus __PROC at any depth) as a new record and returns a copy of it. */
    ObjectNode add(String tc, JsonNode data) {
        ObjectNode o = data != null && data.isObject() ? clean(data) : M.createObjectNode();
        long id = nextId();
        o.put("id", id).put("typedId", id + "." + tc).put("version", 0);
        String now = now();
        o.put("createDate", now).put("lastUpdateDate", now);
        if (tc.equals("CF")) o.put("createdDate", now);
        if (TREES.contains(tc)) o.put("nodeId", id);
        table(tc).put(id, o);
        return o.deepCopy();
    }

    /** Shallow-merges data (nulls clear) into the record, bumps its version; null if unknown. */
    ObjectNode update(ObjectNode rec, JsonNode data) {
        clean(data).fields().forEachRemaining(e -> { if (!KEEP.contains(e.getKey())) rec.set(e.getKey(), e.getValue()); });
        rec.put("version", rec.path("version").asInt() + 1).put("lastUpdateDate", now());
        return rec.deepCopy();
    }

    /** The stored record (not a copy) for "id.TC", or null. */
    ObjectNode find(String typedId) {
        int dot = typedId == null ? -1 : typedId.indexOf('.');
        if (dot <= 0) return null;
        try {
            TreeMap<Long, ObjectNode> t = tables.get(typedId.substring(dot + 1));
            return t == null ? null : t.get(Long.parseLong(typedId.substring(0, dot)));
        } catch (NumberFormatException e) { return null; }
    }

    ObjectNode remove(ObjectNode rec) {
        table(tc(rec)).remove(rec.path("id").asLong());
        return rec;
    }

    static String tc(JsonNode rec) {
        String t = rec.path("typedId").asText("");
        return t.substring(t.indexOf('.') + 1);
    }

    /** Stored rows of tc matching the criteria (may be null), sorted by id. */
    List<ObjectNode> select(String tc, JsonNode criteria) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode o : table(tc).values()) if (matches(o, criteria)) out.add(o);
        return out;
    }

    // ---- criteria -------------------------------------------------------------------------

    static boolean matches(JsonNode o, JsonNode c) {
        if (c == null || c.isNull() || c.isMissingNode() || c.isEmpty()) return true;
        if (c.has("criteria")) {
            boolean or = "or".equals(c.path("operator").asText()), not = "not".equals(c.path("operator").asText());
            for (JsonNode sub : c.path("criteria")) {
                boolean m = matches(o, sub);
                if (or && m) return true;
                if (!or && !not && !m) return false;
                if (not && m) return false;
            }
            return !or || c.path("criteria").isEmpty();
        }
        if (c.has("fieldName") && c.has("operator")) {
            String f = c.path("fieldName").asText();
            if (f.equals("maxDepth")) return true; // tree pseudo criterion
            JsonNode v = field(o, f), want = c.path("value");
            boolean absent = v.isMissingNode() || v.isNull();
            switch (c.path("operator").asText()) {
                case "equals": return want.isNull() || want.isMissingNode() ? absent : !absent && cmp(v, want) == 0;
                case "iEquals": return !absent && v.asText().equalsIgnoreCase(want.asText());
                case "notEqual": return absent ? !(want.isNull() || want.isMissingNode()) : cmp(v, want) != 0;
                case "isNull": return absent;
                case "notNull": return !absent;
                case "greaterThan": return !absent && cmp(v, want) > 0;
                case "greaterOrEqual": return !absent && cmp(v, want) >= 0;
                case "lessThan": return !absent && cmp(v, want) < 0;
                case "lessOrEqual": return !absent && cmp(v, want) <= 0;
                case "contains": return !absent && v.asText().contains(want.asText());
                case "iContains": return !absent && v.asText().toLowerCase().contains(want.asText().toLowerCase());
                case "startsWith": return !absent && v.asText().startsWith(want.asText());
                case "inSet": case "notInSet":
                    boolean in = false;
                    for (JsonNode w : want) in |= !absent && cmp(v, w) == 0;
                    return in == c.path("operator").asText().equals("inSet");
                default: throw new IllegalArgumentException("Unsupported criteria operator: " + c);
            }
        }
        // plain field map: AND of equalities, "_..." keys ignored
        for (Iterator<Map.Entry<String, JsonNode>> it = c.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getKey().startsWith("_")) continue;
            JsonNode v = field(o, e.getKey());
            boolean absent = v.isMissingNode() || v.isNull();
            if (e.getValue().isNull() ? !absent : absent || cmp(v, e.getValue()) != 0) return false;
        }
        return true;
    }

    private static JsonNode field(JsonNode o, String path) {
        JsonNode v = o.path(path);
        if (v.isMissingNode() && path.contains(".")) for (String p : path.split("\\.")) o = v = o.path(p);
        return v;
    }

    /** Numbers (or numeric text) compare as numbers, anything else as text. */
    static int cmp(JsonNode a, JsonNode b) {
        try {
            return new BigDecimal(a.asText().trim()).compareTo(new BigDecimal(b.asText().trim()));
        } catch (NumberFormatException e) {
            return a.asText().compareTo(b.asText());
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Deep copy without "__PROC" keys at any depth. */
    static ObjectNode clean(JsonNode data) {
        ObjectNode o = data.isObject() ? (ObjectNode) data.deepCopy() : M.createObjectNode();
        strip(o);
        return o;
    }

    private static void strip(JsonNode n) {
        if (n.isObject()) ((ObjectNode) n).remove("__PROC");
        if (n.isContainerNode()) n.forEach(Store::strip);
    }

    static ArrayNode array(Collection<? extends JsonNode> items) {
        ArrayNode a = M.createArrayNode();
        items.forEach(i -> a.add(i.deepCopy()));
        return a;
    }

    /** Strictly increasing ISO timestamps, so "newest" is well defined even within a millisecond. */
    private static synchronized String now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return Instant.ofEpochMilli(lastMillis).toString();
    }
}
