package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformCompensationCalculation;

/**
 * Each calculation gets its own directory named from its business key (label and record set
 * label), and the item file is stored inside that directory.
 */
public class FS_CompensationCalculationConsumer extends FS_CalculationBaseConsumer {
    public FS_CompensationCalculationConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getItemDirName(ObjectNode obj) {
        return TransformCompensationCalculation.DESCRIPTOR.businessKey(obj).toFileName();
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // FS_CompensationCalculationSupplier reads this exact name, so both must change together.
        return "calculation.json";
    }

    @Override
    public String getDirName() {
        // This must equal the supplier's directory name, or exported items cannot be read back.
        return "CompensationCalculation";
    }

}
