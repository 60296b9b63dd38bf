/*
 * Binds the shared attribute supplier to RebateRecordGroupAttribute with code RRGAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateRecordGroupAttributeSupplier extends FS_AttributeSupplier {
	public FS_RebateRecordGroupAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateRecordGroupAttribute", "RRGAM");
	}
}
