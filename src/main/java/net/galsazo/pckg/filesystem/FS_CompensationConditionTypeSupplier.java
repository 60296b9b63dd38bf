package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

/**
 * Reads compensation condition types from the same CompensationConditionType directory the
 * consumer writes to.
 */
public class FS_CompensationConditionTypeSupplier extends FS_BaseSupplier {

	public FS_CompensationConditionTypeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "COCT";
	}

	@Override
	public String getDirName() {
		return "CompensationConditionType";
	}
}
