/*
 * Binds the shared attribute supplier to RebateTypeAttribute with code RBTAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateTypeAttributeSupplier extends FS_AttributeSupplier {
	public FS_RebateTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateTypeAttribute", "RBTAM");
	}
}
