/*
 * Binds the shared attribute consumer to the RebateAgreementAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_RebateAgreementAttributeConsumer extends FS_AttributeConsumer {
	public FS_RebateAgreementAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "RebateAgreementAttribute");
	}
}
