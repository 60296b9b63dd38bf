/*
 * Binds the extension supplier to the SellerExtension directory, using the config name of
 * ExtensionType.SX.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

import net.galsazo.pckg.utils.ExtensionType;

public class FS_SellerExtensionSupplier extends FS_ExtensionSupplier {
	public FS_SellerExtensionSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, ExtensionType.SX.getConfigName(), "SellerExtension");
	}
}
