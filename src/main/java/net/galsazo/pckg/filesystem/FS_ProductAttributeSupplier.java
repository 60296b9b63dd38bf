/*
 * Binds the shared attribute supplier to the "ProductAttribute" directory with the type code
 * "PAM".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ProductAttributeSupplier extends FS_AttributeSupplier {

	public FS_ProductAttributeSupplier(final Path rootDir, final FileSystemOps fs) {
		super(rootDir, fs, "ProductAttribute", "PAM");
	}

}
