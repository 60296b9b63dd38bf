/*
 * Writes saved charts into the SavedChart directory. Each file name is the item's
 * TransformTypeBase business key converted to a file name, plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformTypeBase;

public class FS_SavedChartConsumer extends FS_BaseConsumer {
	public FS_SavedChartConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(ObjectNode obj) {
		return TransformTypeBase.businessKey(obj).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "SavedChart";
	}
}
