/*
 * Binds the generic attribute consumer to the CustomerAttribute directory name.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomerAttributeConsumer extends FS_AttributeConsumer {


	public FS_CustomerAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "CustomerAttribute");
	}
}
