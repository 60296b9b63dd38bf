/*
 * Gives the base supplier the directory "CompensationHeaderType", which is the one
 * FS_CompensationHeaderTypeConsumer writes to.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationHeaderTypeSupplier extends FS_BaseSupplier {
    public FS_CompensationHeaderTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        // "COHT" goes with the "CompensationHeaderType" directory read here.
        return "COHT";
    }

    @Override
    public String getDirName() {
        return "CompensationHeaderType";
    }
}
