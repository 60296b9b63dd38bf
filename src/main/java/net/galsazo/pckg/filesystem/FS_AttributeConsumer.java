/*
 * Mirrors an existing directory against an item's attributes object. It snapshots the files
 * already present in a DirectoryList, and every file written for an entry is excluded from that
 * snapshot. cleanup then deletes whatever remains. Because DirectoryList only snapshots and
 * deletes when fs is additive, stale files are kept otherwise. The directory is created at most
 * once per consumer, and only when an entry exists.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

/**
 * Writes each attribute definition into its own JSON file in the given directory;
 * files of attributes no longer present are removed.
 */
class FS_AttributeConsumer implements BasicConsumer {

    private final Path rootDir;
    private Path baseDir;
    private final FileSystemOps fs;
    private final String directory;

    FS_AttributeConsumer(Path rootDir, FileSystemOps fs, String directory) {
        this.rootDir = rootDir;
        this.fs = fs;
        this.baseDir = null;
        this.directory = directory;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode attrs) {
        Path sourceObject = baseDir;
        try {
            JsonNode attributesPath = attrs.path("attributes");
            Iterator<Map.Entry<String, JsonNode>> fields = attributesPath.fields();
            // The listing is taken before anything is written. It is empty when fs is not additive
            // or the directory is unreadable, and cleanup then deletes nothing.
            DirectoryList listing = new DirectoryList(fs, fs.createFilePath(rootDir, directory));
            while(fields.hasNext()) {
                // The directory is created on the first entry and baseDir keeps it across calls,
                // so an empty attributes object never creates it.
                if (baseDir == null) {
                    sourceObject = rootDir;
                    baseDir = fs.createDirectory(rootDir, directory);    
                    sourceObject = baseDir;
                }

                Map.Entry<String, JsonNode> entry = fields.next();
                writeAttributeFile(ctx, listing, entry);
            }

            // This runs even with no entries, so an empty attributes object deletes every listed
            // file when the directory existed.
            listing.cleanup();
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, "Unable to write to %s!".formatted(directory), e);
        }
    }

    private void writeAttributeFile(ProcessingContext ctx, DirectoryList list, Map.Entry<String, JsonNode> entry) throws IOException {
        // The cast requires each attribute value to be a JSON object. Any other node throws, and
        // the error is wrapped as a ProcessingException.
        ObjectNode elem = (ObjectNode) entry.getValue();
        Path toWrite = fs.createFilePath(list.getDirectory(), entry.getKey() + ".json");

        // Removing the path from the snapshot keeps this file out of cleanup. The match depends on
        // Path equality with the listed entries.
        list.exclude(toWrite);

        // fieldName is left out of the file because the supplier rebuilds it from the file name.
        // It is restored afterwards so the in-memory item stays whole.
        JsonNode fieldName = elem.remove("fieldName");

        fs.writeCanonicalJson(ctx, toWrite, elem);

        elem.set("fieldName", fieldName);

        ItemMarkers.setTargetId(elem, directory + "/" + entry.getKey() + ".json");
    }

}
