/*
 * Reads custom form types from the CustomFormType directory through the base supplier, under type
 * code CFOT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomFormTypeSupplier extends FS_BaseSupplier {

	public FS_CustomFormTypeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "CFOT";
	}

	@Override
	public String getDirName() {
		return "CustomFormType";
	}
}
