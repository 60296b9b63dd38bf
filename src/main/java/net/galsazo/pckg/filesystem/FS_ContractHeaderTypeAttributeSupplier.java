/*
 * Passes FS_AttributeSupplier the name "ContractHeaderTypeAttribute", matching its consumer,
 * together with the code "CTHTAM".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractHeaderTypeAttributeSupplier extends FS_AttributeSupplier {
    public FS_ContractHeaderTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ContractHeaderTypeAttribute", "CTHTAM");
    }
}
