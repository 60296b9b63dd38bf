/*
 * Binds the element attribute supplier to the RebateRecordAttribute directory with source code
 * RRAM and rebateRecordSetId as the element identifier.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateRecordAttributeSupplier extends FS_ElementAttributeBaseSupplier {

	public FS_RebateRecordAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getDirname() {
		return "RebateRecordAttribute";
	}

	@Override
	public String getSourceCode() {
		return "RRAM";
	}

	@Override
	public String getElementIdentifier() {
		return "rebateRecordSetId";
	}
}
