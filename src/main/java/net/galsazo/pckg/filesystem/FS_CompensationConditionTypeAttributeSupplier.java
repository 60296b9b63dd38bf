/*
 * Reads attributes stored under "CompensationConditionTypeAttribute", the consumer's name, and
 * reports them with type code COCTAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationConditionTypeAttributeSupplier extends FS_AttributeSupplier {
    public FS_CompensationConditionTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "CompensationConditionTypeAttribute", "COCTAM");
    }
}
