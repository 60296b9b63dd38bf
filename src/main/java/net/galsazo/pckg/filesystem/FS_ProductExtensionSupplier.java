/*
 * Binds the shared extension supplier to the "ProductExtension" directory, using the PX extension
 * type's config name.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

import net.galsazo.pckg.utils.ExtensionType;

public class FS_ProductExtensionSupplier extends FS_ExtensionSupplier {

	public FS_ProductExtensionSupplier(final Path rootDir, final FileSystemOps fs) {
		super(rootDir, fs, ExtensionType.PX.getConfigName(), "ProductExtension");
	}

}
