/*
 * Writes event orchestration items into "EventOrchestration" through FS_BaseConsumer, one file per
 * item named after its "name" field.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

public class FS_EventOrchestrationConsumer extends FS_BaseConsumer {
    public FS_EventOrchestrationConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // A missing name gives the file name ".json".
        return obj.path("name").asText() + ".json";
    }

    @Override
    public String getDirName() {
        return "EventOrchestration";
    }
}
