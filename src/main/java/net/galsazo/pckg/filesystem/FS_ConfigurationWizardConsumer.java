/*
 * Gives the base consumer the directory ConfigurationWizard, which FS_ConfigurationWizardSupplier
 * reads. It also gives a per-item file name: TransformConfigurationWizard's business key turned
 * into a file name, plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformConfigurationWizard;

/**
 * Writes one file per configuration wizard, named from its business key.
 */
public class FS_ConfigurationWizardConsumer extends FS_BaseConsumer {
    public FS_ConfigurationWizardConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // Items with equal business keys get the same file name.
        return TransformConfigurationWizard.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ConfigurationWizard";
    }

}
