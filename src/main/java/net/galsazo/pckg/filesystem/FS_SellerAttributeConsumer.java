/*
 * Binds the shared attribute consumer to the SellerAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_SellerAttributeConsumer extends FS_AttributeConsumer {
	public FS_SellerAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "SellerAttribute");
	}
}
