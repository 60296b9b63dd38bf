/*
 * Reads items from the SavedChart directory, the one its consumer writes to, under type code SC.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_SavedChartSupplier extends FS_BaseSupplier {
	public FS_SavedChartSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "SC";
	}

	@Override
	public String getDirName() {
		return "SavedChart";
	}
}
