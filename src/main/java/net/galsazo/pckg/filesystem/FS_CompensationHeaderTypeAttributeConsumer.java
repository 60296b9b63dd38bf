/*
 * Hands the base attribute consumer the name "CompensationHeaderTypeAttribute", which the matching
 * supplier also passes.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationHeaderTypeAttributeConsumer extends FS_AttributeConsumer {
    public FS_CompensationHeaderTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "CompensationHeaderTypeAttribute");
    }
}
