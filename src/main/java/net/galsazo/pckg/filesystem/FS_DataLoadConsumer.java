/*
 * Gives each data load item its own subdirectory under DataLoad, named from the item's business
 * key, and records the target id first. The schedules array goes to schedules.csv, using the
 * TransformDataLoad schedule fields as columns. The rest of the item goes to dataload.json as
 * canonical JSON, and schedules is then put back on the item.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.galsazo.pckg.csv.ObjectNodeCsvWriter;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformDataLoad;

public class FS_DataLoadConsumer implements BasicConsumer {

	private final Path rootDir;

	/**
	 * Created on the first accepted item and reused after that.
	 */
	private Path baseDir;

	private final FileSystemOps fs;

	public FS_DataLoadConsumer(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode item) {
		// sourceObject is moved forward before each step, so a failure reports the directory or
		// file that step was handling.
		Path sourceObject = baseDir;
		try {
			if (baseDir == null) {
				sourceObject = rootDir;
				baseDir = fs.createDirectory(rootDir, "DataLoad");
			}
			String itemDirname = TransformDataLoad.businessKey(item).toFileName();
			String id = "DataLoad/" + itemDirname;
			ItemMarkers.setTargetId(item, id);
			Path itemDirectory = fs.createDirectory(baseDir, itemDirname);
			sourceObject = itemDirectory;
			// path() returns a missing node rather than null when schedules is absent, so
			// writeSchedules then writes no rows.
			JsonNode schedulesNode = item.path("schedules");
			sourceObject = fs.createFilePath(itemDirectory, "schedules.csv");
			writeSchedules(schedulesNode, sourceObject, fs, TransformDataLoad.FIELDS_ACCEPT_SCHEDULE);
			sourceObject = fs.createFilePath(itemDirectory, "dataload.json");
			// Removed so that dataload.json leaves out the data already written to schedules.csv;
			// the set call below restores it on the caller's item.
			item.remove("schedules");
			fs.writeCanonicalJson(ctx, sourceObject, item);
			item.set("schedules",schedulesNode);
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
	}

	/**
	 * Writes one CSV row per schedule element, taking the listed fields in order as text. An
	 * absent field gives an empty string: with fields [a, b] and schedule {"a":1}, the row is
	 * "1","".
	 */
	public static void writeSchedules(JsonNode schedulesNode, Path schedulesPath, FileSystemOps fs, List<String> fieldsSchedules) throws IOException {
		ObjectNodeCsvWriter writer = new ObjectNodeCsvWriter(fs.writer(schedulesPath),
				String.join(",", fieldsSchedules
				));
		writer.init();
		for (JsonNode schedule : schedulesNode) {
			writer.writeRow(fieldsSchedules.stream().map(i -> schedule.path(i).asText()).collect(Collectors.toList()));
		}
		writer.close();
	}


}
