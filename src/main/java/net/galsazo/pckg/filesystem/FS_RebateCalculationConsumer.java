/*
 * Writes rebate calculations under the RebateCalculation directory. Each item gets its own
 * subdirectory named from the TransformRebateCalculation descriptor's business key, and the item's
 * data goes into a fixed calculation.json file inside it.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformRebateCalculation;

public class FS_RebateCalculationConsumer extends FS_CalculationBaseConsumer {
	public FS_RebateCalculationConsumer(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getItemDirName(ObjectNode obj) {
		return TransformRebateCalculation.DESCRIPTOR.businessKey(obj).toFileName();
	}

	@Override
	public String getItemFilename(ObjectNode obj) {
		return "calculation.json";
	}

	@Override
	public String getDirName() {
		return "RebateCalculation";
	}
}
