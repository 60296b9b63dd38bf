/*
 * Writes each action item type as a canonical JSON file in the ActionItemType directory through
 * the shared base consumer. The file is named from the item's business key.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformActionItemType;

public class FS_ActionItemTypeConsumer extends FS_BaseConsumer {

    public FS_ActionItemTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // The file name is the business key converted by toFileName plus .json, so two items with
        // the same key map to the same file.
        return TransformActionItemType.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ActionItemType";
    }

}
