/*
 * Binds the shared attribute consumer to the RebateAgreementTypeAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementTypeAttributeConsumer extends FS_AttributeConsumer {
	public FS_RebateAgreementTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateAgreementTypeAttribute");
	}
}
