package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CompensationRecordAttributeConsumer extends FS_ElementAttributeBaseConsumer {

	public FS_CompensationRecordAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getDirname() {
		return "CompensationRecordAttribute";
	}

	/**
	 * Field name handed to the base class; keep it equal to
	 * FS_CompensationRecordAttributeSupplier's value.
	 */
	@Override
	public String getElementIdentifier() {
		return "compensationRecordSetId";
	}
}
