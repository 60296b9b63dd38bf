/*
 * Writes custom form types into the CustomFormType directory through the base consumer. Each file
 * is named from the business key that TransformCustomFormType's descriptor derives from the item,
 * plus .json.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformCustomFormType;

public class FS_CustomFormTypeConsumer extends FS_BaseConsumer {

	public FS_CustomFormTypeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(ObjectNode item) {
		return TransformCustomFormType.DESCRIPTOR.businessKey(item).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "CustomFormType";
	}
}
