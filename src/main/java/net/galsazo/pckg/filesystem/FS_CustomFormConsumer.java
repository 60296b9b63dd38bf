/*
 * Builds custom form file names from the business key of TransformCustomForm.DESCRIPTOR. When the
 * object's "parent" field is a JSON object, the parent's type and uniqueName are appended, so
 * forms that share a key but have different parents get different files.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformCustomForm;

public class FS_CustomFormConsumer extends FS_BaseConsumer {
    public FS_CustomFormConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        if(obj.path("parent").isObject()){
            return TransformCustomForm.DESCRIPTOR.businessKey(obj).toFileName() + getParentBusinessKeyName(obj) + ".json";
        }
        return TransformCustomForm.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
    }

    /**
     * Joins both parent fields with "+" markers; for example, a key "K" with parent type "T" and
     * uniqueName "U" gives "K+T+U.json".
     */
    private static String getParentBusinessKeyName(ObjectNode obj){
        String type = obj.path("parent").path("type").asText();
        String uniqueName = obj.path("parent").path("uniqueName").asText();
        return "+" + type + "+" + uniqueName;
    }

    @Override
    public String getDirName() {
        return "CustomForm";
    }

}
