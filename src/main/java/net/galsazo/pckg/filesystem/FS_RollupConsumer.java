/*
 * Writes rollups into the Rollup directory, with file names built from TransformRollup's business
 * key plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformRollup;

public class FS_RollupConsumer extends FS_BaseConsumer {
	public FS_RollupConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
		// Replaces the inherited preserveFieldsOrder setting with the single field queryDto.
		preserveFieldsOrder = new String[]{"queryDto"};
	}

	@Override
	public String getItemFilename(ObjectNode obj) {
		return TransformRollup.businessKey(obj).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "Rollup";
	}
}
