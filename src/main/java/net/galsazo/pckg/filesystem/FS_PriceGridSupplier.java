/*
 * Configures FS_BaseSupplier to read the PriceGrid directory, which FS_PriceGridConsumer writes,
 * and labels the items with type code PG.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PriceGridSupplier extends FS_BaseSupplier {
    public FS_PriceGridSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PG";
    }

    @Override
    public String getDirName() {
        return "PriceGrid";
    }
}
