/*
 * Binds the shared attribute consumer to the QuoteTypeAttribute directory.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_QuoteTypeAttributeConsumer extends FS_AttributeConsumer {
	public FS_QuoteTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs, "QuoteTypeAttribute");
	}
}
