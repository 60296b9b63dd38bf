/*
 * Names each contract header type item file after its business key from
 * TransformContractHeaderType.DESCRIPTOR plus ".json". The files sit inside the directory
 * "ContractHeaderType", which FS_ContractHeaderTypeSupplier also uses.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformContractHeaderType;

public class FS_ContractHeaderTypeConsumer extends FS_BaseConsumer {
    public FS_ContractHeaderTypeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        return TransformContractHeaderType.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "ContractHeaderType";
    }

}
