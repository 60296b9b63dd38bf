/*
 * Supplies type code "PFM_EOML" and the "EventOrchestrationMassListener" directory to
 * FS_BaseSupplier, the directory FS_EventOrchestrationMassListenerConsumer writes.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_EventOrchestrationMassListenerSupplier extends FS_BaseSupplier {

    public FS_EventOrchestrationMassListenerSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PFM_EOML";
    }

    @Override
    public String getDirName() {
        return "EventOrchestrationMassListener";
    }

}
