/*
 * Attribute consumer that passes "CompensationAccrualRecordsAttribute" to FS_AttributeConsumer,
 * which holds all the writing logic.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationAccrualRecordsAttributeConsumer extends FS_AttributeConsumer {

    public FS_CompensationAccrualRecordsAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "CompensationAccrualRecordsAttribute");
    }
}
