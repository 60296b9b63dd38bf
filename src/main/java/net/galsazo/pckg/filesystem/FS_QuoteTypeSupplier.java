/*
 * Reads items from the QuoteType directory, the one its consumer writes to, under type code QTT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_QuoteTypeSupplier extends FS_BaseSupplier {
	public FS_QuoteTypeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "QTT";
	}

	@Override
	public String getDirName() {
		return "QuoteType";
	}
}
