/*
 * Supplies condition record sets through FS_TypeWithAttributesSupplier, pointing it at the
 * ConditionRecordSet directory and attributeMeta field that FS_ConditionRecordSetConsumer also
 * uses, with type code CRCS.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ConditionRecordSetSupplier extends FS_TypeWithAttributesSupplier {

    public FS_ConditionRecordSetSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getAttributeMetaField() {
        return "attributeMeta";
    }

    @Override
    public String getTypeCode() {
        return "CRCS";
    }

    @Override
    public String getDirName() {
        // Must equal FS_ConditionRecordSetConsumer.getDirName, or nothing written there is found.
        return "ConditionRecordSet";
    }

    /**
     * Must equal FS_ConditionRecordSetConsumer.getItemFilename so written files are read back.
     */
    @Override
    public String getFileName() {
        return "conditionRecordSet.json";
    }
}
