/*
 * Binds the generic extension supplier to the CX extension type's config name and the
 * CustomerExtension directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

import net.galsazo.pckg.utils.ExtensionType;

public class FS_CustomerExtensionSupplier extends FS_ExtensionSupplier {

	public FS_CustomerExtensionSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, ExtensionType.CX.getConfigName(), "CustomerExtension");
	}
}
