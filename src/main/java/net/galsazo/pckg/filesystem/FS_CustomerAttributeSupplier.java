/*
 * Binds the generic attribute supplier to the CustomerAttribute directory and the code CAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomerAttributeSupplier extends FS_AttributeSupplier {

	public FS_CustomerAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "CustomerAttribute", "CAM");
	}
}
