/*
 * Reads every .json file in the ActionItemType directory as one item tagged with type code AIT,
 * through the shared base supplier.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ActionItemTypeSupplier extends FS_BaseSupplier {

    public FS_ActionItemTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "AIT";
    }

    @Override
    public String getDirName() {
        return "ActionItemType";
    }

}
