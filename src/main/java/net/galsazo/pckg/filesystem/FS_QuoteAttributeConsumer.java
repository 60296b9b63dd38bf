/*
 * Binds the shared attribute consumer to the QuoteAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_QuoteAttributeConsumer extends FS_AttributeConsumer {
	public FS_QuoteAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "QuoteAttribute");
	}
}
