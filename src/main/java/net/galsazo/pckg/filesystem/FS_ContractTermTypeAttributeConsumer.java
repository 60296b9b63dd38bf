/*
 * Attribute consumer set up with the name "ContractTermTypeAttribute"; its behavior is inherited
 * from FS_AttributeConsumer.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractTermTypeAttributeConsumer extends FS_AttributeConsumer {
    public FS_ContractTermTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ContractTermTypeAttribute");
    }
}
