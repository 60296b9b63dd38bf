/*
 * Binds FS_AttributeSupplier to the PayoutRecordAttribute directory with type code PYRAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PayoutRecordAttributeSupplier extends FS_AttributeSupplier {
    public FS_PayoutRecordAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "PayoutRecordAttribute", "PYRAM");
    }
}
