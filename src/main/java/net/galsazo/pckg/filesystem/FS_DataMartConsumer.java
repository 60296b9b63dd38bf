/*
 * Gives each data mart item its own subdirectory under DataMart, named from the item's business
 * key. It records the item's target id, then has FieldsExtractor write datamart.json and the
 * ranked field files there.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformDataMart;

public class FS_DataMartConsumer implements BasicConsumer {

	private final Path rootDir;

	/**
	 * Created on the first accepted item and reused after that, so DataMart is created once per
	 * instance.
	 */
	private Path baseDir;

	private final FileSystemOps fs;

	public FS_DataMartConsumer(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode item) {
		// Tracks the path a ProcessingException reports: the root while DataMart is being created,
		// otherwise the base directory.
		Path sourceObject = baseDir;
		Path itemDirectory;
		try {
			if (baseDir == null) {
				sourceObject = rootDir;
				baseDir = fs.createDirectory(rootDir, "DataMart");
			}
			String itemDirname = TransformDataMart.businessKey(item).toFileName();
			String id = "DataMart/" + itemDirname;
			ItemMarkers.setTargetId(item, id);
			itemDirectory = fs.createDirectory(baseDir, itemDirname);
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
		FieldsExtractor.writeItemWithRankedFiles(item, itemDirectory, "datamart.json", fs, ctx);
	}
}
