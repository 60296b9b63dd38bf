/*
 * Reads calculated field sets from the CalculatedFieldSet directory, one JSON file per item tagged
 * with type code CFS, through the base supplier.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

/**
 * TYPE
 * "CFS"
 *
 * FILE SYSTEM
 * dir: CalculatedFieldSet/
 *   myCFS.json
 *
 */
public class FS_CalculatedFieldSetSupplier extends FS_BaseSupplier {

    public FS_CalculatedFieldSetSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "CFS";
    }

    @Override
    public String getDirName() {
        return "CalculatedFieldSet";
    }

}
