/*
 * Replaces an item's folder path, or its category when the folder is empty, with the numeric
 * nodeId of that folder, using the id-to-path map built from existing folders. Any folder missing
 * along the path is created on the server through PfxCommonService at the given endpoint and added
 * to the map, so later items reuse it. The folder and category fields are removed from every
 * non-null item.
 */
package net.galsazo.pckg.processing.element;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.galsazo.pckg.StringPath;
import net.galsazo.pckg.client.okhttp.PfxCommonService;
import net.galsazo.pckg.processing.ProcessingException;

public class FolderToNodeId extends FolderTransformation {
    private final PfxCommonService pfxService;
    private final String folderCreationEndpoint;

    public FolderToNodeId(Iterable<ObjectNode> data, PfxCommonService pfxService, String folderCreationEndpoint) {
        super(data);
        this.pfxService = pfxService;
        this.folderCreationEndpoint = folderCreationEndpoint;
    }

    @Override
    public ObjectNode apply(ObjectNode node) {
        if (node == null) {
            return null;
        }

        JsonNode folder = node.path("folder");
        if(isMissingOrEmpty(folder)) {
            folder = node.path("category");
        }

        // No folder or category maps to the root id 0; a node that already has its nodeId (a
        // server item) keeps it.
        if(isMissingOrEmpty(folder)) {
            if (!node.hasNonNull("nodeId")) node.put("nodeId", 0);
        } else {
            // A path that is already in the map gives its id directly.
            StringPath folderPath = StringPath.fromString(folder.asText());
            String idString = getValueId(folderPath);
            if(idString != null) {
                node.put("nodeId", Long.valueOf(idString));
            } else {
                long nodeId = createFolderPath(folderPath, node);
                node.put("nodeId", nodeId);
            }
        }

        node.remove("folder");
        node.remove("category");

        return node;
    }

    private static boolean isMissingOrEmpty(JsonNode folder) {
        // A blank string counts as no folder, which is why category is tried next.
        return folder.isMissingNode() || folder.asText("").isEmpty();
    }

    private long createFolderPath(StringPath folder, ObjectNode source) {
        long nodeId = 0L;
        // Walks the leading parts of the path, starting from one segment. For A/B/C with only A
        // known as id 5: A yields 5, then B is created with parentId 5, then C is created with B's
        // new id. The last id is returned.
        for(int i = 1; i <= folder.size(); i++) {
            StringPath rootPath = folder.rootPath(i);
            String idString = getValueId(rootPath);
            if(idString == null) {
                ObjectNode newValue = source.objectNode();
                newValue.put("parentId", nodeId);
                newValue.put("label", rootPath.last());
                // If the create call fails, it raises a ProcessingException that names the full
                // folder path and the source item.
                ObjectNode created = pfxService.add(folderCreationEndpoint, newValue,
                        e -> new ProcessingException(source, "Unable create folder: %s".formatted(folder), e));
                JsonNode createdNodeId = created.get("nodeId");
                nodeId = createdNodeId.asLong();

                // Recording the new folder lets later prefixes and later items find it instead of
                // creating it again.
                folderMap.put(createdNodeId.toString(), rootPath);
            } else {
                nodeId = Long.parseLong(idString);
            }
        }

        return nodeId;
    }

    private String getValueId(StringPath path) {
        return folderMap.inverse().get(path);
    }
}
