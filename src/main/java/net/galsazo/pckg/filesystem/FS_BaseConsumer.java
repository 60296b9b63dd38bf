package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

/**
 * <pre>
 * <b>FS_BaseSupplier and FS_BaseConsumer</b>
 * 
 * Common functionality for types stored as one canonical JSON file per item.
 * 
 * <b>types for example:</b>
 * 
 * AIT - ActionItemType
 * 
 * Example file system:
 * 
 * dir: ActionItemType/
 *   bedfwq5g7dsrzp.json
 *   fwqqhr7gz8ces6.json
 * 
 * file name is derived from the item
 * 
 * </pre>
 */
public abstract class FS_BaseConsumer implements BasicConsumer {

    protected final Path rootDir;
    protected Path baseDir;
    protected final FileSystemOps fs;
    /**
     * Null unless a subclass assigns it before the first item arrives.
     */
    protected String[] preserveFieldsOrder;

    protected FS_BaseConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        Path sourceObject = baseDir;
        try {
            // The directory is created on the first item only, and later items reuse it.
            if (baseDir == null) {
                sourceObject = rootDir;
                baseDir = fs.createDirectory(rootDir, getDirName());
            }

            String itemFilename = getItemFilename(obj);
            String id = getDirName() + "/" + itemFilename;
            ItemMarkers.setTargetId(obj, id);

            // From here a failure names the file rather than the directory.
            sourceObject = fs.createFilePath(baseDir, itemFilename);
            fs.writeCanonicalJson(ctx, sourceObject, obj, preserveFieldsOrder);

        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    public abstract String getItemFilename(ObjectNode obj);

    public abstract String getDirName();

}
