/*
 * Adds a folder path to an item based on its nodeId, using the id-to-path map built from existing
 * folder rows. This is the opposite direction of FolderToNodeId, and the nodeId itself is kept.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.StringPath;

public class NodeIdToFolder extends FolderTransformation {
    public static final String NODE_ID = "nodeId";
    public static final String FOLDER = "folder";

    public NodeIdToFolder(Iterable<ObjectNode> data) {
        super(data);
    }

    @Override
    public ObjectNode apply(ObjectNode meta) {

        JsonNode folderId = meta.get(NODE_ID);
        if (folderId != null && !folderId.isMissingNode()) {
            StringPath mappedValue = folderMap.get(folderId.asText());
            if (mappedValue != null) {
                String v = mappedValue.toString();
                // The root id 0 maps to the empty path, so items at the root get no folder field.
                // Unknown ids also get no folder field.
                if (!v.isEmpty()) {
                    meta.put(FOLDER, v);
                }
            }
        }

        return meta;
    }
}
