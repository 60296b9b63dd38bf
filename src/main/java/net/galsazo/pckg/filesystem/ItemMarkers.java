package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.filter.ItemFilter;

/**
 * Processing marks assigned for items during package processing,
 * extended by the file system ID marker.
 */
public interface ItemMarkers extends ProcessingMarkers {

    // FILE SYSTEM markers

    String FIELD_fileSystemId = "fsId";

    // FILE SYSTEM

    /**
     * Link FS item with the source item.
     * Stores source ID and the file system ID.
     */
    static void setSourceId(final ObjectNode root, final String id, final String typeCode) {
        // The file system ID is always the same value as the source ID.
        ProcessingMarkers.setSourceId(root, id, typeCode);
        ProcessingMarkers.processField(root).put(FIELD_fileSystemId, id);
    }

    /**
     * Link FS item with the target item.
     */
    static void setTargetId(final ObjectNode root, final String id) {
        ProcessingMarkers.setTargetId(root, id);
        ProcessingMarkers.processField(root).put(FIELD_fileSystemId, id);
    }


    /**
     * Returns filter that accepts items that are located in the packageRelativePath directory.
     */
    static ItemFilter isInPath(Path packageRelativePath) {
        // Joins the path elements with "/" whatever the platform separator, and skips empty
        // elements.
        final StringBuilder sb = new StringBuilder();
        for (Path p : packageRelativePath) {
            String element = p.toString();
            if (element.endsWith("/")) {
                element = element.substring(0,element.length() - 1);
            }
            if (element.isEmpty()) {
                continue;
            }
            if (!sb.isEmpty()) {
                sb.append("/");
            }
            sb.append(element);
        }
        final String fileIdPrefix = sb.toString();
        return item -> {
            final String fsId = item.path("__PROC").path(FIELD_fileSystemId).asText("");
            // Matches the exact prefix or a deeper path, so "a/b" matches "a/b/c" but not "a/bc".
            // The second test matches CSV row IDs: for prefix "d/x.csv" it matches "d/x.csv#7".
            // Items without fsId match only an empty prefix.
            if ((fsId.startsWith(fileIdPrefix) && (fsId.length() == fileIdPrefix.length() || fsId.charAt(fileIdPrefix.length()) == '/'))
                || (fsId.startsWith(fileIdPrefix) && fsId.indexOf(".csv") == fileIdPrefix.length() - 4 && fsId.length() > fileIdPrefix.length()
                    && fsId.charAt(fileIdPrefix.length()) == '#')) {
                return BooleanNode.TRUE;
            }
            return MissingNode.getInstance();
        };
    }
}
