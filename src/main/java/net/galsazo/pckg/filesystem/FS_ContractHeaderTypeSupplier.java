/*
 * Supplier counterpart of FS_ContractHeaderTypeConsumer, using the same directory name
 * "ContractHeaderType" and reporting type code "CTHT" to FS_BaseSupplier.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractHeaderTypeSupplier extends FS_BaseSupplier {
    public FS_ContractHeaderTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "CTHT";
    }

    @Override
    public String getDirName() {
        return "ContractHeaderType";
    }
}
