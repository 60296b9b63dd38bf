/*
 * Configures FS_BaseConsumer to write ModuleCategory items into the ModuleCategory directory, the
 * one FS_ModuleCategorySupplier reads. Each file is named from the DESCRIPTOR business key's
 * toFileName plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformModuleCategory;

public class FS_ModuleCategoryConsumer extends FS_BaseConsumer {
    public FS_ModuleCategoryConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformModuleCategory.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ModuleCategory";
    }
}
