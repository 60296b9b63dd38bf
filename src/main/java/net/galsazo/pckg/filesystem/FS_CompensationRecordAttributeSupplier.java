package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationRecordAttributeSupplier extends FS_ElementAttributeBaseSupplier {

	public FS_CompensationRecordAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getDirname() {
		return "CompensationRecordAttribute";
	}

	@Override
	public String getSourceCode() {
		return "CORAM";
	}

	/**
	 * Must match the consumer's identifier field; "CORAM" above is the source code passed alongside
	 * it.
	 */
	@Override
	public String getElementIdentifier() {
		return "compensationRecordSetId";
	}
}
