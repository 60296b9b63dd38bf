/*
 * Calculation supplier for the "ContractCalculation" directory with type code "CTC". Its item file
 * name "calculation.json" and directory name match those of FS_ContractCalculationConsumer, so
 * both classes point at the same files.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ContractCalculationSupplier extends FS_CalculationBaseSupplier {
    public FS_ContractCalculationSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemFileName() {
        return "calculation.json";
    }
    
    @Override
    public String getTypeCode() {
        return "CTC";
    }

    @Override
    public String getDirName() {
        return "ContractCalculation";
    }
}
