/*
 * Writes advanced configuration items as plain files under AdvancedConfiguration, or deletes the
 * file when the item has no value. Each call derives the file name from the business key and type
 * and records the target id on the item. It then either writes the value text, or removes the
 * existing file and marks the item DELETE or IGNORE. The base directory path is only computed on
 * the first item, and the directory itself is created only on the first item that has a value, so
 * a run of deletions never creates it.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.transform.TransformAdvancedConfiguration;

/**
 *  TYPE
 *  "CONFIG_ADVCFG";
 *         
 *  FILE SYSTEM
 *  dir: AdvancedConfiguration
 *   <keyName>.<json|txt|js>
 *
 */
public class FS_AdvancedConfigurationConsumer implements BasicConsumer {

    /**
     * Keys that start with this prefix are stored as .js files whatever their type.
     */
    private static final String PFX_INTERCEPTOR_PREFIX = "pfxInterceptor_";

    private final Path rootDir;
    private Path baseDir;
    /**
     * Stays true until the first write creates the directory, so later writes skip
     * createDirectory.
     */
    private boolean createBaseDir = true;
    private final FileSystemOps fs;

    public FS_AdvancedConfigurationConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        Path sourceObject = baseDir;
        try {
            // On the first call this only computes the path and creates nothing, so a deletion
            // cannot leave an empty directory behind.
            if (baseDir == null) {
                sourceObject = rootDir;
                this.baseDir = fs.createFilePath(rootDir, "AdvancedConfiguration");
            }

            String key = TransformAdvancedConfiguration.businessKey(item).toFileName();
            String type = item.path("type").asText(null);
            String itemFilename = getItemName(key, type);
            String id = "AdvancedConfiguration/" + itemFilename;
            ItemMarkers.setTargetId(item, id);

            String value = item.path("value").asText(null);
            // A missing or null value means the entry is to be removed: for example, key a with
            // type TEXT and no value deletes a.txt if it is present.
            if (value == null) {
                if (fs.isReadable(baseDir)) {
                    sourceObject = fs.createFilePath(baseDir, itemFilename);
                    // When delete reports that nothing was deleted, the item is marked IGNORE
                    // instead of DELETE.
                    if (fs.delete(sourceObject)) {
                        ProcessingMarkers.setAction(item, ProcessingMarkers.Action.DELETE);
                    } else {
                        ProcessingMarkers.setAction(item, ProcessingMarkers.Action.IGNORE);
                    }
                } else {
                    ProcessingMarkers.setAction(item, ProcessingMarkers.Action.IGNORE);
                }
            } else {
                if (createBaseDir) {
                    this.baseDir = fs.createDirectory(rootDir, "AdvancedConfiguration");
                    createBaseDir = false;
                }
                
                sourceObject = fs.createFilePath(baseDir, itemFilename);
                fs.writeText(sourceObject, value);
            }
        } catch (Exception e) {
            // sourceObject holds the last path touched, so the exception names the directory or
            // file that failed.
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    private static String getItemName(String key, String type) {
        // The prefix wins over the type: key pfxInterceptor_a with type JSON gives
        // pfxInterceptor_a.js. Key b with type JSON gives b.json, and any other or null type gives
        // b.txt.
        if (key.startsWith(PFX_INTERCEPTOR_PREFIX)) {
            return key + ".js";
        }

        if ("JSON".equals(type)) {
            return key + ".json";
        }
        
        return key + ".txt";
    }

}
