/*
 * Rebuilds data mart items from the subdirectories of DataMart under the root. A
 * TransformingIterator maps each listed entry: it parses the entry's datamart.json, stamps a
 * source id with type code DMDS, and adds ranked fields that FieldsExtractor reads from the same
 * directory. An entry without a readable datamart.json maps to null after a warning.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

public class FS_DataMartSupplier implements BasicSupplier {

	private final Path rootDir;

	private final FileSystemOps fs;

	public FS_DataMartSupplier(Path rootDir, FileSystemOps fs) {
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
			mainDir = fs.createFilePath(rootDir, "DataMart");
			sourceObject = mainDir;
			// When DataMart is missing or unreadable, this returns null rather than an empty
			// iterator, and getData passes that null to BasicSupplier.toIterable.
			if (!fs.isReadable(mainDir))
				return null;
			List<Path> directories = fs.list(mainDir);
			return new TransformingIterator<Path, ObjectNode>(
					directories.iterator(),
					directory -> {
						Path sourcePath = directory;
						try {
							sourcePath = fs.createFilePath(directory, "datamart.json");
							if (!fs.isReadable(sourcePath)) {
								ctx.warn(mainDir, "Directory '%s' is ignored, it does not contain '%s'.".formatted(directory, "datamart.json"), null);
								return null;
							}
							ObjectNode item;
							try (BufferedReader reader = fs.reader(sourcePath)) {
								// The cast assumes datamart.json holds a JSON object; anything
								// else throws ClassCastException, which is wrapped below.
								item = (ObjectNode) ctx.objectReader().readTree(reader);
							}

							String id = "DataMart/" + directory.getFileName();
							// Drops one trailing slash: a name of "Mart/" gives the id
							// "DataMart/Mart".
							if (id.charAt(id.length() - 1) == '/')
								id = id.substring(0, id.length() - 1);
							ItemMarkers.setSourceId(item, id, "DMDS");
							FieldsExtractor.readRankedFieldsFromFiles(item, fs, directory, ctx);
							return item;
						} catch (Exception e) {
							// By this point sourcePath names datamart.json, so read and parse
							// errors report that file.
							throw new ProcessingException(sourcePath, null, e);
						}
					}
			);
		} catch (Exception e) {
			// Covers failures while resolving, checking or listing DataMart.
			throw new ProcessingException(sourceObject, null, e);
		}

	}
}
