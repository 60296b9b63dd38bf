/*
 * Rebuilds data load items from the subdirectories of DataLoad, in the layout that
 * FS_DataLoadConsumer writes. A TransformingIterator parses each entry's dataload.json and stamps
 * a source id with type code DMDL. It then sets a schedules array read from schedules.csv, using
 * the TransformDataLoad schedule fields as column names.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.galsazo.pckg.csv.ObjectNodeCsvReader;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.transform.TransformDataLoad;

public class FS_DataLoadSupplier implements BasicSupplier {

	private final Path rootDir;

	private final FileSystemOps fs;

	public FS_DataLoadSupplier(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		return BasicSupplier.toIterable(getIterator(ctx));
	}

	public Iterator<ObjectNode> getIterator(final ProcessingContext ctx) {
		Path mainDir;
		Path sourceObject = rootDir;
		try {
			mainDir = fs.createFilePath(rootDir, "DataLoad");
			sourceObject = mainDir;
			// When DataLoad is missing or unreadable, this returns null instead of an iterator.
			if (!fs.isReadable(mainDir))
				return null;
			List<Path> directories = fs.list(mainDir);
			return new TransformingIterator<Path, ObjectNode>(
					directories.iterator(),
					directory -> {
						Path sourcePath = directory;
						try {
							sourcePath = fs.createFilePath(directory, "dataload.json");
							if (!fs.isReadable(sourcePath)) {
								// An entry without a readable dataload.json maps to null after a
								// warning logged against DataLoad.
								ctx.warn(mainDir, "Directory '%s' is ignored, it does not contain '%s'.".formatted(directory, "dataload.json"), null);
								return null;
							}
							ObjectNode item;
							try (BufferedReader reader = fs.reader(sourcePath)) {
								item = (ObjectNode) ctx.objectReader().readTree(reader);
							}

							String id = "DataLoad/" + directory.getFileName();
							// Drops one trailing slash: a name of "Daily/" gives the id
							// "DataLoad/Daily".
							if (id.charAt(id.length() - 1) == '/')
								id = id.substring(0, id.length() - 1);
							ItemMarkers.setSourceId(item, id, "DMDL");
							sourcePath = fs.createFilePath(directory, "schedules.csv");
							// With no readable schedules.csv, the item still gets a schedules
							// field, as an empty array.
							List<ObjectNode> objectNodes = Collections.emptyList();
							if (fs.isReadable(sourcePath)) {
								// Each CSV row becomes an ObjectNode whose fields are named by
								// FIELDS_ACCEPT_SCHEDULE, the same list the consumer writes as
								// columns.
								objectNodes = new ObjectNodeCsvReader(fs.reader(sourcePath), TransformDataLoad.FIELDS_ACCEPT_SCHEDULE.size())
										.readAll(ctx.objectMapper(), TransformDataLoad.FIELDS_ACCEPT_SCHEDULE);
							}

							// putArray replaces any schedules field already in dataload.json with
							// the rows from the CSV.
							item.putArray("schedules").addAll(objectNodes);
							return item;
						} catch (Exception e) {
							// sourcePath holds the last path set, so a CSV failure reports
							// schedules.csv and a JSON failure reports dataload.json.
							throw new ProcessingException(sourcePath, null, e);
						}
					}
			);
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}

	}
}
