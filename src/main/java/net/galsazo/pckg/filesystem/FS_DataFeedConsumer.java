/*
 * Gives each data feed item its own subdirectory under DataFeed, named from the item's business
 * key. It records the item's target id, then has FieldsExtractor write feed.json and the ranked
 * field files there.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformDataFeed;

public class FS_DataFeedConsumer implements BasicConsumer {

	private final Path rootDir;

	/**
	 * Created on the first accepted item and reused after that, so DataFeed is created once per
	 * instance.
	 */
	private Path baseDir;

	private final FileSystemOps fs;

	public FS_DataFeedConsumer(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode item) {
		// Tracks the path a ProcessingException reports: the root while DataFeed is being created,
		// otherwise the existing base directory.
		Path sourceObject = baseDir;
		Path itemDirectory;
		try {
			if (baseDir == null) {
				sourceObject = rootDir;
				baseDir = fs.createDirectory(rootDir, "DataFeed");
			}
			String itemDirname = TransformDataFeed.businessKey(item).toFileName();
			String id = "DataFeed/" + itemDirname;
			ItemMarkers.setTargetId(item, id);
			itemDirectory = fs.createDirectory(baseDir, itemDirname);
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
		FieldsExtractor.writeItemWithRankedFiles(item, itemDirectory, "feed.json", fs, ctx);
	}
}
