/*
 * Writes claim type items as JSON files in a "ClaimType" directory through FS_BaseConsumer, naming
 * each file after the item's business key plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformClaimType;

public class FS_ClaimTypeConsumer extends FS_BaseConsumer {

    public FS_ClaimTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformClaimType.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ClaimType";
    }
}
