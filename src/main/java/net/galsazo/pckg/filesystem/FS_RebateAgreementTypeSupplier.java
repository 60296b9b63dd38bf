/*
 * Reads items from the RebateAgreementType directory, the one its consumer writes to, under type
 * code HRT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementTypeSupplier extends FS_BaseSupplier {
	public FS_RebateAgreementTypeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "HRT";
	}

	@Override
	public String getDirName() {
		return "RebateAgreementType";
	}
}
