/*
 * Binds the shared extension consumer to the "ProductExtension" directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ProductExtensionConsumer extends FS_ExtensionConsumer {

	public FS_ProductExtensionConsumer(final Path rootDir, final FileSystemOps fs) {
		super(rootDir, fs, "ProductExtension");
	}

}
