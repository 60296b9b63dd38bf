/*
 * Reads items from the RebateAgreementTemplate directory, the one its consumer writes to, under
 * type code RAT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementTemplateSupplier extends FS_BaseSupplier {
	public FS_RebateAgreementTemplateSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "RAT";
	}

	@Override
	public String getDirName() {
		return "RebateAgreementTemplate";
	}
}
