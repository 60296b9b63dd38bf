/*
 * Points the element-attribute base consumer at the CustomFormTypeAttribute directory and the
 * customFormType element identifier.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomFormTypeAttributeConsumer extends FS_ElementAttributeBaseConsumer {


	public FS_CustomFormTypeAttributeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getDirname() {
		return "CustomFormTypeAttribute";
	}


	@Override
	public String getElementIdentifier() {
		return "customFormType";
	}
}
