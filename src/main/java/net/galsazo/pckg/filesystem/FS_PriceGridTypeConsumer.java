/*
 * Configures FS_BaseConsumer to write PriceGridType items into the PriceGridType directory, the
 * one FS_PriceGridTypeSupplier reads. Each file is named from the DESCRIPTOR business key's
 * toFileName plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformPriceGridType;

public class FS_PriceGridTypeConsumer extends FS_BaseConsumer {
    public FS_PriceGridTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformPriceGridType.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "PriceGridType";
    }
}
