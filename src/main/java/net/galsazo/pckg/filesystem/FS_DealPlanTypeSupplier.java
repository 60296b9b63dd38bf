/*
 * Supplies type code "DPT" and the "DealPlanType" directory to FS_BaseSupplier, the same directory
 * FS_DealPlanTypeConsumer writes to.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_DealPlanTypeSupplier extends FS_BaseSupplier {

    public FS_DealPlanTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "DPT";
    }

    @Override
    public String getDirName() {
        return "DealPlanType";
    }

}
