/*
 * Configures FS_BaseSupplier to read the ModelClass directory, which FS_ModelClassConsumer writes,
 * and labels the items with type code MC.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ModelClassSupplier extends FS_BaseSupplier {
    public FS_ModelClassSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "MC";
    }

    @Override
    public String getDirName() {
        return "ModelClass";
    }
}
