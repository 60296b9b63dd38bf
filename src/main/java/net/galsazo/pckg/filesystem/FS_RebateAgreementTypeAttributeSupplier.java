/*
 * Binds the shared attribute supplier to the RebateAgreementTypeAttribute directory with code
 * HRTAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementTypeAttributeSupplier extends FS_AttributeSupplier {
	public FS_RebateAgreementTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateAgreementTypeAttribute", "HRTAM");
	}
}
