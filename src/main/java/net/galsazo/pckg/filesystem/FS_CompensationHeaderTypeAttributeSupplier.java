/*
 * Reads attributes stored under "CompensationHeaderTypeAttribute", the consumer's name, and
 * reports them with type code COHTAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationHeaderTypeAttributeSupplier extends FS_AttributeSupplier {
    public FS_CompensationHeaderTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "CompensationHeaderTypeAttribute", "COHTAM");
    }
}
