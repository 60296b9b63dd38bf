/*
 * Writes dashboards into the Dashboard directory through the base consumer. Each file is named
 * from TransformDashboard's business key for the item, plus .json.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformDashboard;

public class FS_DashboardConsumer extends FS_BaseConsumer {

	public FS_DashboardConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(ObjectNode item) {
		return TransformDashboard.businessKey(item).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "Dashboard";
	}
}
