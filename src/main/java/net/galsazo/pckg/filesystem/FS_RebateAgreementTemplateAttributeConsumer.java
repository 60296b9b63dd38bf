/*
 * Binds the shared attribute consumer to the RebateAgreementTemplateAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementTemplateAttributeConsumer extends FS_AttributeConsumer {
	public FS_RebateAgreementTemplateAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateAgreementTemplateAttribute");
	}
}
