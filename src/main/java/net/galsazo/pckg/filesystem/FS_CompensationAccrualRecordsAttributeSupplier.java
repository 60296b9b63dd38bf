package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

/**
 * Attribute supplier for the CompensationAccrualRecordsAttribute directory, using type code
 * COARAM. The name must match FS_CompensationAccrualRecordsAttributeConsumer.
 */
public class FS_CompensationAccrualRecordsAttributeSupplier extends FS_AttributeSupplier {

    public FS_CompensationAccrualRecordsAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "CompensationAccrualRecordsAttribute", "COARAM");
    }
}
