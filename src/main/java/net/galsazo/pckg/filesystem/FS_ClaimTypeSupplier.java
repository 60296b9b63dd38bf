/*
 * Reads claim type items from the "ClaimType" directory through FS_BaseSupplier, tagging them with
 * the type code "CLT".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ClaimTypeSupplier extends FS_BaseSupplier {

    public FS_ClaimTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "CLT";
    }

    @Override
    public String getDirName() {
        return "ClaimType";
    }
}
