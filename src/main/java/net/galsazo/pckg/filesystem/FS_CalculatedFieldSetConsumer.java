package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformCalculatedFieldSet;

/**
 * TYPE
 * "CFS";
 *
 * FILE SYSTEM
 * dir: CalculatedFieldSet/
 *   myCFS.json
 *   
 * file name is derived from business key
 * ID when written = CalculatedFieldSet/myCFS.json 
 *
 */
public class FS_CalculatedFieldSetConsumer extends FS_BaseConsumer {

    public FS_CalculatedFieldSetConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    /**
     * Must keep the .json suffix, the only extension the supplier reads back.
     */
    @Override
    public String getItemFilename(ObjectNode item) {
        return TransformCalculatedFieldSet.businessKey(item).toFileName() + ".json";
    }

    @Override
    public String getDirName() {
        return "CalculatedFieldSet";
    }

}
