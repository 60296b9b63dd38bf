/*
 * Configures FS_BaseConsumer to write ModelType items into the ModelType directory, the one
 * FS_ModelTypeSupplier reads. Each file is named from TransformModelType.businessKey's toFileName
 * plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformModelType;

public class FS_ModelTypeConsumer extends FS_BaseConsumer {
    public FS_ModelTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformModelType.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ModelType";
    }
}
