/*
 * Binds the element attribute consumer to the RebateRecordAttribute directory, with
 * rebateRecordSetId as the element identifier field.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateRecordAttributeConsumer extends FS_ElementAttributeBaseConsumer {

	public FS_RebateRecordAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getDirname() {
		return "RebateRecordAttribute";
	}

	@Override
	public String getElementIdentifier() {
		return "rebateRecordSetId";
	}
}
