/*
 * Binds the shared attribute supplier to the QuoteAttribute directory with code QAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_QuoteAttributeSupplier extends FS_AttributeSupplier {
	public FS_QuoteAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "QuoteAttribute", "QAM");
	}
}
