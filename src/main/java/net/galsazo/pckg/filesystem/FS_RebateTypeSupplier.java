/*
 * Reads items from the RebateType directory, the one its consumer writes to, under type code RBT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateTypeSupplier extends FS_BaseSupplier {
	public FS_RebateTypeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "RBT";
	}

	@Override
	public String getDirName() {
		return "RebateType";
	}
}
