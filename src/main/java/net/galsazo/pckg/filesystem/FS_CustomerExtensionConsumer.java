/*
 * Binds the generic extension consumer to the CustomerExtension directory name.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomerExtensionConsumer extends FS_ExtensionConsumer {

	public FS_CustomerExtensionConsumer(Path rootDir, FileSystemOps fileSystemOps) {
		super(rootDir, fileSystemOps, "CustomerExtension");
	}
}
