/*
 * Hands the base attribute consumer the name "CompensationConditionTypeAttribute", which the
 * matching supplier also passes.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationConditionTypeAttributeConsumer extends FS_AttributeConsumer {
    public FS_CompensationConditionTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "CompensationConditionTypeAttribute");
    }
}
