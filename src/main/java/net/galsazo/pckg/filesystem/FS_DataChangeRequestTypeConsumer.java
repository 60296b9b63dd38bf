/*
 * Writes data change request types into the DataChangeRequestType directory through the base
 * consumer. Each file is named from TransformDataChangeRequestType's business key for the item,
 * plus .json.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformDataChangeRequestType;

public class FS_DataChangeRequestTypeConsumer extends FS_BaseConsumer {

	public FS_DataChangeRequestTypeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(ObjectNode item) {
		return TransformDataChangeRequestType.businessKey(item).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "DataChangeRequestType";
	}
}
