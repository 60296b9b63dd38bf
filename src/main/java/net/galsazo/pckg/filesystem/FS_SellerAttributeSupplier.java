/*
 * Binds the shared attribute supplier to the SellerAttribute directory with code SLAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_SellerAttributeSupplier extends FS_AttributeSupplier {
	public FS_SellerAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "SellerAttribute", "SLAM");
	}
}
