/*
 * Writes deal plan type items into "DealPlanType" through FS_BaseConsumer, naming each file from
 * the item's business key.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformTypeBase;

public class FS_DealPlanTypeConsumer extends FS_BaseConsumer {

    public FS_DealPlanTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
        // Lists "configuration" in preserveFieldsOrder, which the base consumer keeps for writing.
        preserveFieldsOrder = new String[]{"configuration"};
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformTypeBase.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "DealPlanType";
    }

}
