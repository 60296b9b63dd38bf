/*
 * Writes action item attribute definitions as JSON files under the ActionItemAttribute directory,
 * using the shared attribute consumer.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ActionItemAttributeConsumer extends FS_AttributeConsumer {

    public FS_ActionItemAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ActionItemAttribute");
    }

}
