/*
 * Writes sellers into the Seller directory, each in a file named from TransformSeller's business
 * key plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformSeller;

public class FS_SellerConsumer extends FS_BaseConsumer {
	public FS_SellerConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(ObjectNode obj) {
		return TransformSeller.businessKey(obj).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "Seller";
	}
}
