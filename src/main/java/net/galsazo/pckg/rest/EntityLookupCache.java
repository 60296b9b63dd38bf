/*
 * Keeps in memory a list of entity nodes per type code for EntityLookup. Lists are filled by
 * cacheAllResults or setAllResults and changed by addOrUpdateEntry. Reads through byTypedId and
 * byFields return deep copies, so callers cannot change cached nodes. A null from either read
 * means the type has no list, which differs from a list with no match.
 */
package net.galsazo.pckg.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EntityLookupCache {

    private final Map<String, List<ObjectNode>> cachedTypes = new HashMap<>();


    /**
     * A null list is stored as null, which readers treat like an uncached type.
     */
    public void cacheAllResults(String typeCode, List<ObjectNode> results) {
        if (results != null) {
            // Clone is needed to not modify cached values
            List<ObjectNode> cloned = new ArrayList<>(results.size());
            results.forEach(x -> cloned.add(x.deepCopy()));
            results = cloned;
        }
        cachedTypes.put(typeCode, results);
    }

    /**
     * Unlike cacheAllResults, this copies the iterable's nodes into a list without deep-copying
     * them.
     */
    void setAllResults(String typeCode, Iterable<ObjectNode> results) {
        if (results != null) {
            List<ObjectNode> list = new ArrayList<>();
            results.forEach(list::add);
            cachedTypes.put(typeCode, list);
        }
        else {
            cachedTypes.put(typeCode, null);
        }
    }

    public boolean addOrUpdateEntry(ObjectNode entry) {
        if (entry != null) {
            String typedId = entry.path("typedId").asText(null);
            if (typedId != null) {
                // "12.LT" gives "LT". A typedId without a dot throws
                // ArrayIndexOutOfBoundsException.
                String type = typedId.split("\\.")[1];
                List<ObjectNode> cached = cachedTypes.get(type);
                if (cached != null) {
                    // Builds a new list without any entry of the same typedId, so the entry
                    // replaces the old one rather than duplicating it.
                    cached = cached.stream().filter(x -> !typedId.equals(x.path("typedId").asText())).collect(Collectors.toList());
                }
                else {
                    // An uncached type becomes cached holding only this entry, and byFields will
                    // then answer that type from this list alone.
                    cached = new ArrayList<>();
                }
                cached.add(entry.deepCopy());
                cachedTypes.put(type, cached);
                return true;
            }
        }
        return false;
    }

    public ObjectNode byTypedId(String typeCode, String id) {
        List<ObjectNode> objectNodes = cachedTypes.get(typeCode);
        if (objectNodes != null) {
            // id "5" with type "LT" gives "5.LT".
            String typedId = id + "." + typeCode;
            // loop cached instances and compare the whole typedId, so the type is matched as well
            for (ObjectNode objectNode : objectNodes) {
                if (typedId.equals(objectNode.path("typedId").asText())) {
                    return objectNode.deepCopy();
                }
            }
        }
        return null;
    }

    public Iterator<ObjectNode> byFields(String typeCode, ObjectNode spec, Iterable<String> fields) {
        List<ObjectNode> objectNodes = cachedTypes.get(typeCode);
        if (objectNodes != null) {
            Iterator<ObjectNode> filtered = Iterators.filter(objectNodes.iterator(), o -> {
                for (String field : fields) {
                    // asText(null) gives null for both missing and JSON-null fields, so the two
                    // match alike. Values are compared as text, so the number 5 and the string "5"
                    // match.
                    String specValue = spec == null ? null : spec.path(field).asText(null);
                    String objectValue = o == null ? null : o.path(field).asText(null);
                    if (specValue == null) {
                        if (objectValue != null) {
                            return false; // filtering for null, but value is non-null
                        }
                    }
                    else {
                        if (!specValue.equals(objectValue)) {
                            return false; // filtering for specific value, but it does not match
                        }
                    }
                }
                return true;
            });
            // clone the objects to avoid modifying the cached data
            return Iterators.transform(filtered, ObjectNode::deepCopy);

        }
        return null;
    }
}
