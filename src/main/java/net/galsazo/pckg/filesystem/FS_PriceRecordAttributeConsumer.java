/*
 * Binds FS_AttributeConsumer to the PriceRecordAttribute directory. The constructor is its only
 * member.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PriceRecordAttributeConsumer extends FS_AttributeConsumer {
    public FS_PriceRecordAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "PriceRecordAttribute");
    }
}
