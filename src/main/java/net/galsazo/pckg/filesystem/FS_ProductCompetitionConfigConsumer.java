/*
 * Stores product competition configs as single JSON files in "ProductCompetitionConfig". Each file
 * is named after the item's business key through toFileName, plus ".json". The shared base
 * consumer does the writing.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformProductCompetitionConfig;

public class FS_ProductCompetitionConfigConsumer extends FS_BaseConsumer {

	public FS_ProductCompetitionConfigConsumer(final Path rootDir, final FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(final ObjectNode obj) {
		return TransformProductCompetitionConfig.DESCRIPTOR.businessKey(obj).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "ProductCompetitionConfig";
	}
	
}
