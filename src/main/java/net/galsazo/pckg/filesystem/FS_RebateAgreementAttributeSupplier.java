/*
 * Binds the shared attribute supplier to RebateAgreementAttribute with code RBAAM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementAttributeSupplier extends FS_AttributeSupplier {
	public FS_RebateAgreementAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateAgreementAttribute", "RBAAM");
	}
}
