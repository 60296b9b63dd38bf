/*
 * Binds the shared attribute consumer to the RebateRecordGroupAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateRecordGroupAttributeConsumer extends FS_AttributeConsumer {
	public FS_RebateRecordGroupAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateRecordGroupAttribute");
	}
}
