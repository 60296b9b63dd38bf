/*
 * Writes rebate agreement types into the RebateAgreementType directory. The file name comes from
 * TransformRebateAgreementType's business key, converted to a file name, plus ".json".
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformRebateAgreementType;

public class FS_RebateAgreementTypeConsumer extends FS_BaseConsumer {
	public FS_RebateAgreementTypeConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemFilename(ObjectNode obj) {
		return TransformRebateAgreementType.businessKey(obj).toFileName() + ".json";
	}

	@Override
	public String getDirName() {
		return "RebateAgreementType";
	}
}
