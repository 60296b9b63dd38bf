/*
 * Configures FS_BaseConsumer to write ModelClass items into the ModelClass directory, the same one
 * FS_ModelClassSupplier reads. Each file is named from the DESCRIPTOR business key's toFileName
 * plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformModelClass;

public class FS_ModelClassConsumer extends FS_BaseConsumer {
    public FS_ModelClassConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformModelClass.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ModelClass";
    }
}
