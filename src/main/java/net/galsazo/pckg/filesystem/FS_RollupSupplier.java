/*
 * Reads items from the Rollup directory, the one its consumer writes to, under type code DMR.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RollupSupplier extends FS_BaseSupplier {
	public FS_RollupSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "DMR";
	}

	@Override
	public String getDirName() {
		return "Rollup";
	}
}
