/*
 * Pairs with FS_ContractTermTypeConsumer on the directory "ContractTermType" and gives
 * FS_BaseSupplier the type code "CTT".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractTermTypeSupplier extends FS_BaseSupplier {
    public FS_ContractTermTypeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getTypeCode() {
        return "CTT";
    }

    @Override
    public String getDirName() {
        return "ContractTermType";
    }
}
