package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

/**
 * Stores compensation attributes under the name "CompensationAttribute".
 * FS_CompensationAttributeSupplier passes the same name, so the two must change together.
 */
public class FS_CompensationAttributeConsumer extends FS_AttributeConsumer {
    public FS_CompensationAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "CompensationAttribute");
    }
}
