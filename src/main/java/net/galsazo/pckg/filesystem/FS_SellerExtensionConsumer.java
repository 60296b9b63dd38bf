/*
 * Binds the shared extension consumer to the SellerExtension directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_SellerExtensionConsumer extends FS_ExtensionConsumer {
	public FS_SellerExtensionConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "SellerExtension");
	}
}
