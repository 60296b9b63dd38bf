/*
 * Binds FS_AttributeConsumer to the PayoutRecordAttribute directory. The constructor is its only
 * member.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_PayoutRecordAttributeConsumer extends FS_AttributeConsumer {
    public FS_PayoutRecordAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "PayoutRecordAttribute");
    }
}
