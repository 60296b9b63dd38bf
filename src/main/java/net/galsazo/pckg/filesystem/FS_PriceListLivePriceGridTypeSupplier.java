/*
 * Configures FS_BaseSupplier to read the PriceListLivePriceGridType directory, which
 * FS_PriceListLivePriceGridTypeConsumer writes, and labels the items with type code PLPGTT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PriceListLivePriceGridTypeSupplier extends FS_BaseSupplier {
    public FS_PriceListLivePriceGridTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PLPGTT";
    }

    @Override
    public String getDirName() {
        return "PriceListLivePriceGridType";
    }
}
