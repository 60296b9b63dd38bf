/*
 * Writes message template items as plain text files under rootDir/MessageTemplate, or deletes the
 * matching file when an item carries no value. The file name comes from the item's business key
 * through MessageTemplateKeys, and every item is stamped with a target id. In delete mode it is
 * also given a DELETE or IGNORE action. The base path is resolved on the first call, and the
 * directory itself is created once, just before the first write. Any failure is wrapped in a
 * ProcessingException that names the path being worked on at that moment.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.transform.TransformMessageTemplate;
import net.galsazo.pckg.transform.descriptor.MessageTemplateKeys;

public class FS_MessageTemplateConsumer implements BasicConsumer {
    private final Path rootDir;
    /**
     * Null until the first call; after that it holds the resolved MessageTemplate path.
     */
    private Path baseDir;
    /**
     * Stays true until the first write creates the directory, so createDirectory runs at most once
     * per instance.
     */
    private boolean createBaseDir = true;
    private final FileSystemOps fs;

    public FS_MessageTemplateConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        // Tracks which path was being touched so the exception can report it. On the very first
        // call it starts as null and is switched to rootDir before resolution.
        Path sourceObject = baseDir;
        try {
            if (baseDir == null) {
                sourceObject = rootDir;
                // Resolves the path only. The directory is made later by createDirectory, and only
                // when a value has to be written.
                baseDir = fs.createFilePath(rootDir, "MessageTemplate");
            }
            String key = TransformMessageTemplate.businessKey(item).toFileName();
            String itemFilename = MessageTemplateKeys.getFileName(key);
            String id = "MessageTemplate/" + itemFilename;
            ItemMarkers.setTargetId(item, id);
            // asText(null) yields null both when "value" is absent and when it is JSON null, and
            // either case selects delete mode.
            String value = item.path("value").asText(null);
            if (value == null) {
                // delete mode
                if (fs.isReadable(baseDir)) {
                    sourceObject = fs.createFilePath(baseDir, itemFilename);
                    // A false result from delete marks the item IGNORE rather than DELETE.
                    if (fs.delete(sourceObject))
                        ProcessingMarkers.setAction(item, ProcessingMarkers.Action.DELETE);
                    else
                        ProcessingMarkers.setAction(item, ProcessingMarkers.Action.IGNORE);
                } else {
                    // With no readable directory there is nothing to delete.
                    ProcessingMarkers.setAction(item, ProcessingMarkers.Action.IGNORE);
                }
            } else {
                if (createBaseDir) {
                    // Replaces the path resolved earlier with the one returned by createDirectory.
                    baseDir = fs.createDirectory(rootDir, "MessageTemplate");
                    createBaseDir = false;
                }
                sourceObject = fs.createFilePath(baseDir, itemFilename);
                // The write path sets no action marker on the item.
                fs.writeText(sourceObject, value);
            }
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }
}
