/*
 * Binds FS_AttributeSupplier to the PriceRecordAttribute directory with type code CAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PriceRecordAttributeSupplier extends FS_AttributeSupplier {
    public FS_PriceRecordAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "PriceRecordAttribute", "CAM");
    }
}
