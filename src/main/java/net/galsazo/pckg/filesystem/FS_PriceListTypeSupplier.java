/*
 * Configures FS_BaseSupplier to read the PriceListType directory, which FS_PriceListTypeConsumer
 * writes, and labels the items with type code PLTT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PriceListTypeSupplier extends FS_BaseSupplier {
    public FS_PriceListTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PLTT";
    }

    @Override
    public String getDirName() {
        return "PriceListType";
    }
}
