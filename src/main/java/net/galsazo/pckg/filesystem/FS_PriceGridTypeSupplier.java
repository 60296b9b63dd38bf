/*
 * Configures FS_BaseSupplier to read the PriceGridType directory, which FS_PriceGridTypeConsumer
 * writes, and labels the items with type code PGTT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PriceGridTypeSupplier extends FS_BaseSupplier {
    public FS_PriceGridTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PGTT";
    }

    @Override
    public String getDirName() {
        return "PriceGridType";
    }
}
