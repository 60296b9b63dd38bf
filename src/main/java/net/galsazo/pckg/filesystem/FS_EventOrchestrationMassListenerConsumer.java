/*
 * Writes event orchestration mass listener items into "EventOrchestrationMassListener" through
 * FS_BaseConsumer, naming each file after the item's "name" field.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

public class FS_EventOrchestrationMassListenerConsumer extends FS_BaseConsumer {

    public FS_EventOrchestrationMassListenerConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // E.g. name "orderSync" gives "orderSync.json"; a missing name gives ".json".
        return obj.path("name").asText() + ".json";
    }

    @Override
    public String getDirName() {
        return "EventOrchestrationMassListener";
    }
}
