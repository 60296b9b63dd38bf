/*
 * Configures FS_BaseSupplier to read the PriceOptimizerModel directory, which
 * FS_PriceOptimizerModelConsumer writes, and labels the items with type code DMM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PriceOptimizerModelSupplier extends FS_BaseSupplier {
    public FS_PriceOptimizerModelSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "DMM";
    }

    @Override
    public String getDirName() {
        return "PriceOptimizerModel";
    }
}
