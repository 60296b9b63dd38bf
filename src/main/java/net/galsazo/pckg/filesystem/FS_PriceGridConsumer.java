/*
 * Configures FS_BaseConsumer to write PriceGrid items into the PriceGrid directory, the one
 * FS_PriceGridSupplier reads. Each file is named from TransformPriceGrid.businessKey's toFileName
 * plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformPriceGrid;

public class FS_PriceGridConsumer extends FS_BaseConsumer {
    public FS_PriceGridConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformPriceGrid.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "PriceGrid";
    }
}
