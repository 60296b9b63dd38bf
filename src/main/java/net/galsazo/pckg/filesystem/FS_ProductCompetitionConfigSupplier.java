/*
 * Reads product competition configs back from the "ProductCompetitionConfig" directory through the
 * shared base supplier, tagged with type code "PCOMPCO".
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_ProductCompetitionConfigSupplier extends FS_BaseSupplier {

	public FS_ProductCompetitionConfigSupplier(final Path rootDir, final FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "PCOMPCO";
	}

	@Override
	public String getDirName() {
		return "ProductCompetitionConfig";
	}

}
