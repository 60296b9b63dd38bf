/*
 * Configures FS_TypeWithAttributesSupplier to read manual price lists with the same directory,
 * file name and "attributeMeta" field that FS_ManualPriceListConsumer writes, under type code
 * "MPL".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ManualPriceListSupplier extends FS_TypeWithAttributesSupplier {

    public FS_ManualPriceListSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getAttributeMetaField() {
        return "attributeMeta";
    }

    @Override
    public String getTypeCode() {
        return "MPL";
    }

    @Override
    public String getDirName() {
        return "ManualPriceList";
    }

    @Override
    public String getFileName() {
        return "mpl.json";
    }
}
