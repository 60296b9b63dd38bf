/*
 * Supplies type code "PFM_EOS" and the "EventOrchestrationScheduler" directory to FS_BaseSupplier,
 * matching the scheduler consumer's directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_EventOrchestrationSchedulerSupplier extends FS_BaseSupplier {

    public FS_EventOrchestrationSchedulerSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PFM_EOS";
    }

    @Override
    public String getDirName() {
        return "EventOrchestrationScheduler";
    }

}
