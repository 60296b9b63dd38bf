/*
 * Reads data change request types from the DataChangeRequestType directory through the base
 * supplier, under type code DCRT.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_DataChangeRequestTypeSupplier extends FS_BaseSupplier {

	public FS_DataChangeRequestTypeSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "DCRT";
	}

	@Override
	public String getDirName() {
		return "DataChangeRequestType";
	}
}
