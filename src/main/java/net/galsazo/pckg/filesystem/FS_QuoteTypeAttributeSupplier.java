/*
 * Binds the shared attribute supplier to QuoteTypeAttribute with code QTTAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_QuoteTypeAttributeSupplier extends FS_AttributeSupplier {
	public FS_QuoteTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "QuoteTypeAttribute", "QTTAM");
	}
}
