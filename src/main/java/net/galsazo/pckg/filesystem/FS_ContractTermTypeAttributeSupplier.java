/*
 * Configures FS_AttributeSupplier with the name "ContractTermTypeAttribute", the same as its
 * consumer, and the code "CTTAM".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractTermTypeAttributeSupplier extends FS_AttributeSupplier {
    public FS_ContractTermTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ContractTermTypeAttribute", "CTTAM");
    }
}
