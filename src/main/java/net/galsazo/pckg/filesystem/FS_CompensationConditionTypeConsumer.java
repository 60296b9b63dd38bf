package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformCompensationConditionType;

/**
 * Writes each compensation condition type to CompensationConditionType as one JSON file named
 * after its business key.
 */
public class FS_CompensationConditionTypeConsumer extends FS_BaseConsumer {

	public FS_CompensationConditionTypeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(ObjectNode item) {
		return TransformCompensationConditionType.businessKey(item).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "CompensationConditionType";
	}
}
