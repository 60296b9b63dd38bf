/*
 * Supplies type code "PFM_EO" and the "EventOrchestration" directory to FS_BaseSupplier, matching
 * FS_EventOrchestrationConsumer.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_EventOrchestrationSupplier extends FS_BaseSupplier {

    public FS_EventOrchestrationSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "PFM_EO";
    }

    @Override
    public String getDirName() {
        return "EventOrchestration";
    }

}
