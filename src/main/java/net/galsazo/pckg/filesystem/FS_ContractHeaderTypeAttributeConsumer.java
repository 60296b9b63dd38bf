/*
 * Attribute consumer configured only with the name "ContractHeaderTypeAttribute"; all other
 * behavior is inherited from FS_AttributeConsumer.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractHeaderTypeAttributeConsumer extends FS_AttributeConsumer {
    public FS_ContractHeaderTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ContractHeaderTypeAttribute");
    }
}
