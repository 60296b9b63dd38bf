/*
 * Writes each business role as a canonical JSON file under Security/BusinessRole, named from the
 * item's business key. Both directory levels are created on the first item and the result is kept
 * in subDir, so later calls only build the file path and write.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformBusinessRole;

/**
 * FILE SYSTEM
 * dir: Security/
 *   BusinessRole/
 *     t5uzhz.json
 *
 */
public class FS_BusinessRoleConsumer implements BasicConsumer {

    private final Path rootDir;
    private Path subDir;
    private final FileSystemOps fs;

    public FS_BusinessRoleConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        Path sourceObject = subDir;
        try {
            if (subDir == null) {
                sourceObject = rootDir;
                // The chained assignments keep sourceObject on the directory being created, so a
                // failure names the level that failed.
                Path baseDir = sourceObject = fs.createDirectory(rootDir, "Security");
                subDir = sourceObject = fs.createDirectory(baseDir, "BusinessRole");
            }
            
            String itemFilename = TransformBusinessRole.businessKey(item).toFileName() + ".json";
            // The target id leaves out the BusinessRole level: key r gives Security/r.json, while
            // the file is at Security/BusinessRole/r.json.
            String id = "Security/" + itemFilename;
            
            ItemMarkers.setTargetId(item, id);
            
            sourceObject = fs.createFilePath(subDir, itemFilename);
            fs.writeCanonicalJson(ctx, sourceObject, item);
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

}
