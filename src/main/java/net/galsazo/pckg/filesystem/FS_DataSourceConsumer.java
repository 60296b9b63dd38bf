/*
 * Writes data source items into per-item subdirectories of DataSource, as source.json plus ranked
 * field files through FieldsExtractor. processDataEntitlements later reopens an item's source.json
 * and appends entitlements to it. It uses baseDir, which only acceptData sets, and finds the file
 * by recomputing the same business-key directory name.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;

import net.galsazo.pckg.processing.DataSourceConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.element.RemoveFields;
import net.galsazo.pckg.transform.TransformDataSource;

public class FS_DataSourceConsumer implements DataSourceConsumer {

	private final Path rootDir;

	/**
	 * Set on the first acceptData call; processDataEntitlements also reads it.
	 */
	private Path baseDir;
	
	private final FileSystemOps fs;

	public FS_DataSourceConsumer(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode item) {
		Path sourceObject = baseDir;
		Path itemDirectory;
		try {
			if (baseDir == null) {
				sourceObject = rootDir;
				baseDir = fs.createDirectory(rootDir, "DataSource");
			}
			String itemDirname = TransformDataSource.businessKey(item).toFileName();
			String id = "DataSource/" + itemDirname;
			ItemMarkers.setTargetId(item, id);
			itemDirectory = fs.createDirectory(baseDir, itemDirname);
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
		FieldsExtractor.writeItemWithRankedFiles(item, itemDirectory, "source.json", fs, ctx);
	}

	@Override
	public void processDataEntitlements(ProcessingContext ctx, ObjectNode item, Iterable<ObjectNode> dataEntitlements) {
		// Recomputes the directory name that acceptData used, so the item must give the same
		// business key both times.
		String itemDirname = TransformDataSource.businessKey(item).toFileName();
		final String id = itemDirname + "/source.json";
		// Reading and rewriting go through a new FileSystemOpsBase rather than the fs passed to
		// the constructor.
		FileSystemOpsBase fsOpsBase = new FileSystemOpsBase();
		Path path = null;
		try {
			path = fsOpsBase.createFilePath(baseDir, id);
			BufferedReader reader = fsOpsBase.reader(path);
			ObjectNode itemToWrite = (ObjectNode) ctx.objectReader().readTree(reader);
			for (ObjectNode dataEntitlement : dataEntitlements) {
				// System fields are stripped from each entitlement. withArray returns the existing
				// dataEntitlements array or creates one, so entries already in the file stay and
				// new ones are appended.
				dataEntitlement = RemoveFields.SYSTEM.apply(dataEntitlement);
				itemToWrite.withArray("dataEntitlements").add(dataEntitlement);
			}
			// Rewrites the whole of source.json as canonical JSON; only an IOException is wrapped,
			// and it reports that path.
			fsOpsBase.writeCanonicalJson(ctx, path, itemToWrite);
		} catch (IOException e) {
			throw new ProcessingException(path,"Failed to set data entitlements to file", e);
		}
	}
}
