/*
 * Reads configuration wizards from the ConfigurationWizard directory that the consumer writes to,
 * and reports them with type code CW.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ConfigurationWizardSupplier extends FS_BaseSupplier {
    public FS_ConfigurationWizardSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "CW";
    }

    @Override
    public String getDirName() {
        return "ConfigurationWizard";
    }
}
