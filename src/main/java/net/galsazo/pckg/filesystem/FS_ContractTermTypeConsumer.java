/*
 * The header type consumer uses a class-specific descriptor, but here the item file name comes
 * from the static TransformTypeBase.businessKey plus ".json", inside the directory
 * "ContractTermType".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformTypeBase;

public class FS_ContractTermTypeConsumer extends FS_BaseConsumer {
    public FS_ContractTermTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformTypeBase.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ContractTermType";
    }

}
