package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationCalculationSupplier extends FS_CalculationBaseSupplier {
    public FS_CompensationCalculationSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFileName() {
        // This must match the file name written by FS_CompensationCalculationConsumer.
        return "calculation.json";
    }

    @Override
    public String getTypeCode() {
        // "CORSC" is the type code reported for items read from this directory.
        return "CORSC";
    }

    @Override
    public String getDirName() {
        return "CompensationCalculation";
    }
}
