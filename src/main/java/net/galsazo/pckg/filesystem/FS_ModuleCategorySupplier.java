/*
 * Configures FS_BaseSupplier to read the ModuleCategory directory, which FS_ModuleCategoryConsumer
 * writes, and labels the items with type code MCA.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ModuleCategorySupplier extends FS_BaseSupplier {
    public FS_ModuleCategorySupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "MCA";
    }

    @Override
    public String getDirName() {
        return "ModuleCategory";
    }
}
