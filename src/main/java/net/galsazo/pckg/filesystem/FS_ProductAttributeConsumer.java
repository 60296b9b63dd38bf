/*
 * Binds the shared attribute consumer to the "ProductAttribute" directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ProductAttributeConsumer extends FS_AttributeConsumer {

	public FS_ProductAttributeConsumer(final Path rootDir, final FileSystemOps fs) {
		super(rootDir, fs, "ProductAttribute");
	}

}
