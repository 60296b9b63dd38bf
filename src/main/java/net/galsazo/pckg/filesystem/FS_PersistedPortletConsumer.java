/*
 * Configures FS_BaseConsumer to write PersistedPortlet items into the PersistedPortlet directory,
 * the one FS_PersistedPortletSupplier reads. Each file is named from the DESCRIPTOR business key's
 * toFileName plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformPersistedPortlet;

public class FS_PersistedPortletConsumer extends FS_BaseConsumer {
    public FS_PersistedPortletConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformPersistedPortlet.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "PersistedPortlet";
    }
}
