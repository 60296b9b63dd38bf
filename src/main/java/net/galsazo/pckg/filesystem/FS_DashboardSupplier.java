/*
 * Reads dashboards from the Dashboard directory through the base supplier, under type code DB.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_DashboardSupplier extends FS_BaseSupplier {

	public FS_DashboardSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "DB";
	}

	@Override
	public String getDirName() {
		return "Dashboard";
	}
}
