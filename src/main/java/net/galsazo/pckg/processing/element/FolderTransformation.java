/*
 * Builds the shared two-way map between folder node ids and folder paths, which the subclasses use
 * to translate in either direction. The constructor reads folder rows that carry nodeId, parentId
 * and label. It seeds id 0 as the empty root path and resolves each row once its parent id is
 * known.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.function.Function;

import net.galsazo.pckg.StringPath;

public abstract class FolderTransformation implements Function<ObjectNode, ObjectNode> {

    final protected BiMap<String, StringPath> folderMap;

    public FolderTransformation(Iterable<ObjectNode> data) {
        this.folderMap = HashBiMap.create();
        folderMap.put("0", StringPath.EMPTY);
        ArrayList<ObjectNode> unresolved = new ArrayList<>();
        for (ObjectNode value : data) {
            if (!resolveFolderRow(value)) {
                unresolved.add(value);
            }
        }

        // repeat until a pass resolves no further rows
        int lastSize = -1;
        while (lastSize != unresolved.size()) {
            lastSize = unresolved.size();

            unresolved.removeIf(this::resolveFolderRow);
        }
    }

    private boolean resolveFolderRow(ObjectNode value) {
        String parentId = value.path("parentId").asText(null);
        // Returning true drops a row without a parentId or nodeId, as if it were resolved.
        if (parentId == null) {
            return true;
        }

        String nodeId = value.path("nodeId").asText(null);
        if (nodeId == null) {
            return true;
        }

        String label = value.path("label").asText("");
        if (label == null) {
            return true;
        }

        StringPath parentValue = folderMap.get(parentId);
        if (parentValue != null) {
            StringPath childPath = parentValue.child(label);
            // A second folder with the same path keeps the first id, because the BiMap allows each
            // path only once.
            if (!folderMap.containsValue(childPath)) {
                folderMap.put(nodeId, childPath);
            }

            return true;
        }

        return false;
    }
}
