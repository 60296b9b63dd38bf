/*
 * Configures FS_AttributeSupplier with the name "ContractAttribute", the same one its consumer
 * uses, and the code "CTAM".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractAttributeSupplier extends FS_AttributeSupplier {
    public FS_ContractAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ContractAttribute", "CTAM");
    }
}
