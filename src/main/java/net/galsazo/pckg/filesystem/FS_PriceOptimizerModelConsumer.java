/*
 * Configures FS_BaseConsumer to write PriceOptimizerModel items into the PriceOptimizerModel
 * directory, the one FS_PriceOptimizerModelSupplier reads. Each file is named from
 * TransformPriceOptimizerModel.businessKey's toFileName plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformPriceOptimizerModel;

public class FS_PriceOptimizerModelConsumer extends FS_BaseConsumer {
    public FS_PriceOptimizerModelConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformPriceOptimizerModel.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "PriceOptimizerModel";
    }
}
