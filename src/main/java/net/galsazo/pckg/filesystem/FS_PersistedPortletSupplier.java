/*
 * Configures FS_BaseSupplier to read the PersistedPortlet directory, which
 * FS_PersistedPortletConsumer writes, and labels the items with type code PORT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PersistedPortletSupplier extends FS_BaseSupplier {
    public FS_PersistedPortletSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PORT";
    }

    @Override
    public String getDirName() {
        return "PersistedPortlet";
    }
}
