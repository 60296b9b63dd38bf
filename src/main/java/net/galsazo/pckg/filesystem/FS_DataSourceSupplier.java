/*
 * Lazily reads data-source items, one per subdirectory of "DataSource" under the root, from that
 * subdirectory's source.json. getData wraps getIterator, and the iterator's transform parses,
 * marks and enriches each item, then strips its "dataEntitlements" array. Before stripping, it
 * stores that array in a shared map keyed by the item's business key. getDataEntitlements(ctx,
 * item) reads only that map, so an item's entitlements are found only after the iterator has
 * produced that item; before that it returns an empty list.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.DataSourceSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.transform.TransformDataSource;

public class FS_DataSourceSupplier implements DataSourceSupplier {
	private final Path rootDir;
	private final FileSystemOps fs;
	/**
	 * Filled as a side effect of iteration, one entry per item read. A later item with the same
	 * business key replaces the earlier list.
	 */
	private final Map<BusinessKey,List<ObjectNode>> itemsDataEntitlementsMap = new HashMap<>();
	
	public FS_DataSourceSupplier(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}
	
	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		return BasicSupplier.toIterable( getIterator(ctx) );
	}
	
	public Iterator<ObjectNode> getIterator( ProcessingContext ctx ) {
		Path sourceObject = rootDir;
		try {
			Path mainDir = fs.createFilePath( rootDir, "DataSource");
			sourceObject = mainDir;
			// A missing or unreadable DataSource folder yields null, not an empty iterator.
			if ( !fs.isReadable(mainDir) ) return null;
			List<Path> directories = fs.list(mainDir);
			// The lambda runs per directory as the iterator advances, so the reads and map updates
			// happen only while a caller iterates.
			return new TransformingIterator<Path,ObjectNode>( directories.iterator(), directory -> {
				Path sourcePath = directory;
				try {
					sourcePath = fs.createFilePath( directory, "source.json");
					if ( fs.isReadable(sourcePath) ) {
				        ObjectNode item;
				        try ( BufferedReader reader = fs.reader(sourcePath) ) {
				            item = (ObjectNode) ctx.objectReader().readTree( reader );
						}

				        String id = "DataSource/" + directory.getFileName();
				        // Drops a trailing slash from the directory name, e.g. "DataSource/abc/"
				        // becomes "DataSource/abc", so the source id has no trailing slash.
				        if ( id.charAt(id.length() - 1) == '/' ) id = id.substring(0, id.length() - 1 );
				        ItemMarkers.setSourceId( item, id, "DMDS" );
						FieldsExtractor.readRankedFieldsFromFiles( item, fs, directory, ctx );
						// Must run before the next line removes the field, or the stored list
						// would be empty.
						itemsDataEntitlementsMap.put( TransformDataSource.businessKey(item), getDataEntitlements(item) );
						// Removes the entitlements from the item handed downstream; they stay
						// reachable through getDataEntitlements.
						return (ObjectNode) item.without("dataEntitlements");
					}

				    // The warning is reported against the DataSource folder, with the skipped
				    // subdirectory named in the message.
				    ctx.warn(mainDir, "Directory '%s' is ignored, it does not contain '%s'.".formatted(directory,"source.json"), null );
					return null; // skip missing files
				} catch ( Exception itemException ) {
					// sourcePath is the source.json path once it has been built, so the error
					// names the file being read.
					throw new ProcessingException( sourcePath, null, itemException );
				}
			});
		} catch (Exception e) {
			throw new ProcessingException( sourceObject, null, e );
		}
	}

	@Override
	public Iterable<ObjectNode> getDataEntitlements(ProcessingContext ctx, ObjectNode item) {
		return itemsDataEntitlementsMap.getOrDefault( TransformDataSource.businessKey(item), Collections.emptyList() );
	}
	
	/**
	 * withArray yields an empty array when the field is absent, giving an empty list. A non-object
	 * element fails the cast, and the iterator's catch wraps that failure.
	 */
	private List<ObjectNode> getDataEntitlements( ObjectNode item ) {
		return StreamSupport.stream(item.withArray("dataEntitlements").spliterator(), false )
			.map(ObjectNode.class::cast)
			.collect(Collectors.toList());
	}
}
