/*
 * Configures FS_BaseConsumer to write PriceListType items into the PriceListType directory, the
 * one FS_PriceListTypeSupplier reads. Each file is named from the DESCRIPTOR business key's
 * toFileName plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformPriceListType;

public class FS_PriceListTypeConsumer extends FS_BaseConsumer {
    public FS_PriceListTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformPriceListType.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "PriceListType";
    }
}
