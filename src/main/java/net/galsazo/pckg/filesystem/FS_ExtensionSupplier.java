/*
 * Reads back what FS_ExtensionConsumer writes. Each subdirectory of dirName becomes one extension,
 * read lazily from extension.json plus every .json file under its attributes folder. uniqueName is
 * restored from the directory name, and a source id is marked with the type code given to the
 * constructor. getData wraps the single iterator and passes null through when the directory is
 * unreadable.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

public abstract class FS_ExtensionSupplier implements BasicSupplier {

	private final Path rootDir;
	private final FileSystemOps fs;
	private final String typeCode;
	private final String dirName;

	public FS_ExtensionSupplier(Path rootDir, FileSystemOps fs, String virtualTypeCode, String dirName) {
		this.rootDir = rootDir;
		this.fs = fs;
		this.typeCode = virtualTypeCode;
		this.dirName = dirName;
	}
	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		// The Iterable returns the same iterator on every call, so only the first traversal sees
		// items.
		return Optional.ofNullable(getIterator(ctx)).map(i -> new Iterable<ObjectNode>() {

			@Override
			public Iterator<ObjectNode> iterator() {
				return i;
			}
		}).orElse(null);
	}

	public Iterator<ObjectNode> getIterator(ProcessingContext ctx) {
		Path sourceObject = rootDir;
		try {
			Path mainDir = fs.createFilePath(rootDir, dirName);
			sourceObject = mainDir;
			// An unreadable dirName gives null, which getData passes on.
			if (!fs.isReadable(mainDir))
				return null;
			List<Path> extensionPaths = fs.list(mainDir);
			return new TransformingIterator<Path, ObjectNode>(extensionPaths.iterator(), directory -> {
				Path sourcePath = directory;
				try {
					sourcePath = fs.createFilePath(directory, "extension.json");
					if (fs.isReadable(sourcePath)) {
						ObjectNode extensionNode;
						try (BufferedReader reader = fs.reader(sourcePath)) {
							extensionNode = (ObjectNode) ctx.objectReader().readTree(reader);
						}

						// Replaces any stored "attributes" with a fresh object, so each result has
						// the field even without an attributes folder.
						var attributes = extensionNode.putObject("attributes");
						sourcePath = fs.createFilePath(directory, "attributes");
						if (fs.isReadable(sourcePath)) {

							var attributePaths = fs.list(sourcePath);
							for (Path attr : attributePaths) {
								String fileName = attr.getFileName().toString();
								// Files not ending in ".json" are ignored.
								if (fileName.endsWith(".json")) {
									ObjectNode attributeNode;

									try (BufferedReader reader = fs.reader(attr)) {
										attributeNode = (ObjectNode) ctx.objectReader().readTree(reader);
									}
									// Strips the five-character ".json", e.g. "color.json" becomes
									// attribute key "color".
									String fieldName = fileName.substring(0, fileName.length() - 5);
									attributes.set(fieldName, attributeNode);
								}
							}
						}

						String extensionDirName = directory.getFileName().toString();
						// Drops a trailing slash so the decoded name and the source id match the
						// directory name written by the consumer.
						if (extensionDirName.endsWith("/")) {
							extensionDirName = extensionDirName.substring(0, extensionDirName.length() - 1);
						}
						String uniqueName = BusinessKey.fromFileName(extensionDirName);
						// Set after parsing, so the name derived from the directory overrides any
						// uniqueName stored in the file.
						extensionNode.put("uniqueName", uniqueName);
						ItemMarkers.setSourceId(extensionNode, dirName + "/" + extensionDirName, typeCode);
						return extensionNode;
					}

					// sourcePath here is the extension.json path that could not be read.
					ctx.warn(sourcePath, "Directory skipped, unable to read it", null);
					return null; // skip missing files
				} catch (Exception itemException) {
					// Names the last path touched: extension.json, the attributes folder, or the
					// directory.
					throw new ProcessingException(sourcePath, null, itemException);
				}
			});
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
	}
}
