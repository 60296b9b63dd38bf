/*
 * Configures FS_BaseConsumer to write PersistedQuery items into the PersistedQuery directory, the
 * one FS_PersistedQuerySupplier reads. Each file is named from the DESCRIPTOR business key's
 * toFileName plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformPersistedQuery;

public class FS_PersistedQueryConsumer extends FS_BaseConsumer {
    public FS_PersistedQueryConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformPersistedQuery.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "PersistedQuery";
    }
}
