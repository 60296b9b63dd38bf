package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationAttributeSupplier extends FS_AttributeSupplier {
    public FS_CompensationAttributeSupplier(Path rootDir, FileSystemOps fs) {
        // The name must match FS_CompensationAttributeConsumer. "COAM" is the type code passed
        // alongside it.
        super(rootDir, fs, "CompensationAttribute", "COAM");
    }
}
