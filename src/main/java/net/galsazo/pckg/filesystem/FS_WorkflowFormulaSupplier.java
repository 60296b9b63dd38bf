/*
 * Calculation-logic supplier for the WorkflowFormula package directory, tagging its items with
 * type code WF.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_WorkflowFormulaSupplier extends FS_CalculationLogicSupplier {

	public FS_WorkflowFormulaSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	protected void setup() {
		packageDirectoryName = "WorkflowFormula";
		typeCode = "WF";
	}

}
