/*
 * Points the element-attribute base supplier at the CustomFormTypeAttribute directory, with source
 * code CFOTAM and the customFormType element identifier.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomFormTypeAttributeSupplier  extends FS_ElementAttributeBaseSupplier {


	public FS_CustomFormTypeAttributeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getDirname() {
		return "CustomFormTypeAttribute";
	}

	@Override
	public String getSourceCode() {
		return "CFOTAM";
	}

	@Override
	public String getElementIdentifier() {
		return "customFormType";
	}
}
