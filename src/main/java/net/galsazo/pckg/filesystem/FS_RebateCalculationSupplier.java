/*
 * Reads rebate calculations from the RebateCalculation directory under type code RRSC. It looks
 * for calculation.json, the same file name its consumer writes.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateCalculationSupplier extends FS_CalculationBaseSupplier {
	public FS_RebateCalculationSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFileName() {
		return "calculation.json";
	}

	@Override
	public String getTypeCode() {
		return "RRSC";
	}

	@Override
	public String getDirName() {
		return "RebateCalculation";
	}
}
