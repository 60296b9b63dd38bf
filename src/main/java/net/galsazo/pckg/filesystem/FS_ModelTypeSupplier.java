/*
 * Configures FS_BaseSupplier to read the ModelType directory, which FS_ModelTypeConsumer writes,
 * and labels the items with type code MT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ModelTypeSupplier extends FS_BaseSupplier {
    public FS_ModelTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "MT";
    }

    @Override
    public String getDirName() {
        return "ModelType";
    }
}
