/*
 * Binds the shared attribute consumer to the RebateTypeAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateTypeAttributeConsumer extends FS_AttributeConsumer {
	public FS_RebateTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateTypeAttribute");
	}
}
