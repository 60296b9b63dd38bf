/*
 * Configures FS_BaseConsumer to write PriceListLivePriceGridType items into the
 * PriceListLivePriceGridType directory, the one FS_PriceListLivePriceGridTypeSupplier reads. Each
 * file is named from the DESCRIPTOR business key's toFileName plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformPriceListLivePriceGridType;

public class FS_PriceListLivePriceGridTypeConsumer extends FS_BaseConsumer {
    public FS_PriceListLivePriceGridTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformPriceListLivePriceGridType.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "PriceListLivePriceGridType";
    }
}
