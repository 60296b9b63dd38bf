/*
 * Calculation-logic consumer for the WorkflowFormula package directory, whose supplier is an
 * FS_WorkflowFormulaSupplier over the same root and file system.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_WorkflowFormulaConsumer extends FS_CalculationLogicConsumer {

	public FS_WorkflowFormulaConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	protected void setup() {
		packageDirectoryName = "WorkflowFormula";
	}

	@Override
	protected FS_CalculationLogicSupplier getSupplier() {
		return new FS_WorkflowFormulaSupplier(rootDir, fs);
	}

}
