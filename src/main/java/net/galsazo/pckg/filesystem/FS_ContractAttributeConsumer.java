/*
 * Attribute consumer bound to the name "ContractAttribute"; all other behavior is inherited from
 * FS_AttributeConsumer.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractAttributeConsumer extends FS_AttributeConsumer {
    public FS_ContractAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ContractAttribute");
    }
}
