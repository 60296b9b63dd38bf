/*
 * Reads items from the Seller directory, the one its consumer writes to, under type code SL.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_SellerSupplier extends FS_BaseSupplier {
	public FS_SellerSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "SL";
	}

	@Override
	public String getDirName() {
		return "Seller";
	}
}
