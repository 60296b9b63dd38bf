/*
 * Configures FS_BaseSupplier to read the PersistedQuery directory, which FS_PersistedQueryConsumer
 * writes, and labels the items with type code QUERY.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PersistedQuerySupplier extends FS_BaseSupplier {
    public FS_PersistedQuerySupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "QUERY";
    }

    @Override
    public String getDirName() {
        return "PersistedQuery";
    }
}
