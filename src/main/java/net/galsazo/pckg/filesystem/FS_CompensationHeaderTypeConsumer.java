package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformCompensationHeaderType;

/**
 * Writes one file per compensation header type, named from its business key. Two objects with the
 * same key map to the same file name.
 */
public class FS_CompensationHeaderTypeConsumer extends FS_BaseConsumer {
    public FS_CompensationHeaderTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformCompensationHeaderType.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        // This is shared with FS_CompensationHeaderTypeSupplier.
        return "CompensationHeaderType";
    }

}
