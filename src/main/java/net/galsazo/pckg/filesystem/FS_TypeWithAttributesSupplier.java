/*
 * Reads one JSON item from each subdirectory of a directory under the root and merges in that
 * item's attribute metadata files. Subclasses supply three names: the directory, the per-item file
 * and the attribute field. getData wraps an iterator that transforms the subdirectory list lazily,
 * so each item file is read only when the iterator reaches it. An item's attribute files come from
 * a subdirectory named after the attribute field. They are appended, in listing order, to an array
 * field of that same name.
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

public abstract class FS_TypeWithAttributesSupplier extends FS_BaseSupplier {

	protected FS_TypeWithAttributesSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		return BasicSupplier.toIterable(getIterator(ctx));
	}

	/**
	 * Returns null when the main directory is not readable. Setup failures are reported against
	 * the last path reached. Failures inside the lambda are reported against sourcePath, the file
	 * being read at that moment.
	 */
	private Iterator<ObjectNode> getIterator(ProcessingContext ctx) {
		Path sourceObject = rootDir;
		try {
			Path mainDir = fs.createFilePath(rootDir, getDirName());
			sourceObject = mainDir;
			if (!fs.isReadable(mainDir))
				return null;
			List<Path> directories = fs.list(mainDir);
			return new TransformingIterator<Path, ObjectNode>(directories.iterator(), directory -> {
				Path sourcePath = directory;
				try {
					sourcePath = fs.createFilePath(directory, getFileName());
					if (fs.isReadable(sourcePath)) {
						ObjectNode item;
						try (BufferedReader reader = fs.reader(sourcePath)) {
							item = (ObjectNode) ctx.objectReader().readTree(reader);
						}
						sourcePath = fs.createFilePath(directory, getAttributeMetaField());
						if (fs.isReadable(sourcePath)) {
							List<Path> attributeMetas = fs.list(sourcePath);
							for (Path attributeMeta : attributeMetas) {
								try (BufferedReader reader = fs.reader(attributeMeta)) {
									item.withArray(getAttributeMetaField())
											.add(ctx.objectReader().readTree(reader));
								}
							}
						}
						return item;
					}
					ctx.warn(mainDir,
							"Directory '%s' is ignored, it does not contain '%s'.".formatted(directory,
									getFileName()),
							null);
					return null;
				} catch (Exception e) {
					throw new ProcessingException(sourcePath, null, e);
				}
			});
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
	}

	public abstract String getAttributeMetaField();

	@Override
	public abstract String getDirName();

	public abstract String getFileName();

}
