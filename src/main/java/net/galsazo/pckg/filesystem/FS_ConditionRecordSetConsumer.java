package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformConditionRecordSet;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Condition record sets are written through FS_TypeWithAttributesConsumer, using "attributeMeta"
 * and the TransformConditionRecordSet descriptor.
 */
public class FS_ConditionRecordSetConsumer extends FS_TypeWithAttributesConsumer {

    public FS_ConditionRecordSetConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getAttributeMetaField() {
        return "attributeMeta";
    }

    @Override
    public TypeDescriptor getTypeDescriptor() {
        return TransformConditionRecordSet.DESCRIPTOR;
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // Constant name that must equal FS_ConditionRecordSetSupplier.getFileName(), or written
        // files are not found again.
        return "conditionRecordSet.json";
    }

    @Override
    public String getDirName() {
        return "ConditionRecordSet";
    }
}
