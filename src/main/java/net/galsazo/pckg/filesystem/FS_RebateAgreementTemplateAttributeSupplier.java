/*
 * Binds the shared attribute supplier to RebateAgreementTemplateAttribute with code RATM.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementTemplateAttributeSupplier extends FS_AttributeSupplier {
	public FS_RebateAgreementTemplateAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateAgreementTemplateAttribute", "RATM");
	}
}
