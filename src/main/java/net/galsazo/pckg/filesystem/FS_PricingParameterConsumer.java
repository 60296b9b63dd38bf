/*
 * Writes pricing parameter lookup tables to a directory tree under the root. Each table gets its
 * own folder inside "PricingParameter". prepareLookupTable must run first for a meta node: it
 * creates that folder, stamps the node with a target id and records id → folder in id2Path.
 * acceptLookupTable, acceptMetadata and acceptData then find the folder by that id, so they fail
 * with IllegalStateException for a node that was never prepared. The two write methods also strip
 * stale entries from the folder through a DirectoryList that starts after the files they have just
 * written.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.csv.ObjectNodeCsvWriter;
import net.galsazo.pckg.processing.PricingParameterConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.element.ObjectNodeTextComparator;
import net.galsazo.pckg.transform.TransformPricingParameter;

public class FS_PricingParameterConsumer implements PricingParameterConsumer {

	private final Path rootDir;

	/**
	 * Created lazily by the first prepareLookupTable call and reused for every later table.
	 */
	private Path baseDir;

	private final FileSystemOps fs;

	/**
	 * Maps a target id such as "PricingParameter/<dir>" to the folder created for it. Only
	 * prepareLookupTable fills it.
	 */
	private final Map<String, Path> id2Path = new HashMap<>();

	public FS_PricingParameterConsumer(final Path rootDir, final FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	/**
	 * Either set by withDirectoryNaming or resolved once by getDirectoryNaming and then cached.
	 */
	private BiFunction<BusinessKey, ObjectNode, String> _directoryNaming;

	public FS_PricingParameterConsumer withDirectoryNaming(final BiFunction<BusinessKey, ObjectNode, String> directoryNaming) {
		_directoryNaming = directoryNaming;
		return this;
	}

	/**
	 * In additive mode a supplier over the same root gives back the folder names already on disk
	 * for known business keys, so rewritten tables land in their existing folders. Otherwise the
	 * plain naming strategy of fs is used.
	 */
	private BiFunction<BusinessKey, ObjectNode, String> getDirectoryNaming(final ProcessingContext ctx) {
		if (_directoryNaming == null) {
			if (fs.isAdditive()) {
				_directoryNaming = new FS_PricingParameterSupplier(rootDir, fs).getDirectoryNaming(ctx);
			} else {
				_directoryNaming = fs.namingStrategy();
			}
		}
		return _directoryNaming;
	}

	@Override
	public Function<ObjectNode, ObjectNode> prepareLookupTable(final ProcessingContext ctx) {
		return (final ObjectNode meta) -> {
			// sourceObject names the path reported if creation fails: rootDir while the base
			// folder is being made, baseDir after that.
			var sourceObject = baseDir;
			try {
				if (baseDir == null) {
					sourceObject = rootDir;
					baseDir = fs.createDirectory(rootDir, "PricingParameter");
				}
				final var parameterDirectory = fs.createDirectory(baseDir, getDirectoryNaming(ctx).apply(TransformPricingParameter.businessKey(meta), meta));
				// Example: a folder named "abc" gives the id "PricingParameter/abc". The other
				// methods look the folder up under this id.
				final var id = "PricingParameter/" + parameterDirectory.getFileName();
				ItemMarkers.setTargetId(meta, id);
				id2Path.put(id, parameterDirectory);
				return meta;
			} catch (final Exception e) {
				throw new ProcessingException(sourceObject, null, e);
			}
		};
	}

	private String getMetaId(final ObjectNode metaNode) {
		final JsonNode id = ProcessingMarkers.getTargetId(metaNode);
		if (id.isMissingNode())
			throw new IllegalStateException("Using wrong metaNode, missing PROCESS/targetId");
		return id.asText();
	}

	private Path getMetaDirectory(final String id) {
		final Path dirPath = id2Path.get(id);
		if (dirPath == null)
			throw new IllegalStateException("Using wrong metaNode, no path found for %s".formatted(id));
		return dirPath;
	}

	@Override
	public void acceptLookupTable(final ProcessingContext ctx, final ObjectNode meta) {
		// objectId is updated before each step, so the exception names the last path reached.
		var objectId = baseDir;
		try {
			objectId = getMetaDirectory(getMetaId(meta));
			objectId = fs.createFilePath(objectId, "parameter.json");

			fs.writeCanonicalJson(ctx, objectId, meta);
		} catch (final Exception e) {
			throw new ProcessingException(objectId, null, e);
		}
	}

	@Override
	public void acceptMetadata(final ProcessingContext ctx, final ObjectNode lt, final List<ObjectNode> metadata) {
		// Only MATRIX and JSON tables carry per-field metadata, stored in a "matrix" or "json"
		// subfolder.
		final var type = lt.path("type").asText(null);
		switch (type) {
			case "MATRIX" -> acceptMetadata(ctx, lt, metadata, "matrix");
			case "JSON" -> acceptMetadata(ctx, lt, metadata, "json");
			default ->
				throw new IllegalStateException("Unsupported table type '%s'".formatted(type));
		}
	}

	private void acceptMetadata(final ProcessingContext ctx, final ObjectNode meta, final List<ObjectNode> metadata, final String directoryName) {
		// A null list returns before any folder or cleanup work. An empty list still runs the
		// cleanup below.
		if (metadata == null)
			return;
		Path objectId = null;
		try {
			final var metaDir = getMetaDirectory(getMetaId(meta));
			objectId = metaDir;
			// Created on the first item only, so an empty list never creates the subfolder.
			Path directory = null;
			final var toDelete = new DirectoryList(fs, fs.createFilePath(metaDir, directoryName));

			for (final var data : metadata) {
				// remove strips fieldName from the caller's node, so the written JSON holds no
				// fieldName. The name lives only in the file name "<fieldName>.json".
				final var fieldNode = data.remove("fieldName");
				final var fieldName = fieldNode != null ? fieldNode.textValue() : null;
				if (fieldName == null)
					throw new ProcessingException(data, "Missing 'fieldName' in pricing parameter metadata", null);
				if (directory == null)
					directory = fs.createDirectory(metaDir, directoryName);
				objectId = fs.createFilePath(directory, fieldName + ".json");
				fs.writeCanonicalJson(ctx, objectId, data);
				toDelete.exclude(objectId);
			}
			// Cleanup runs only after every file has been written and excluded, so files from this
			// call are never among its targets.
			objectId = toDelete.getDirectory();
			toDelete.cleanup();
		} catch (final Exception e) {
			throw new ProcessingException(objectId, null, e);
		}
	}

	@Override
	public void acceptData(final ProcessingContext ctx, final ObjectNode meta, final List<ObjectNode> data) {
		if (data == null)
			return;
		var objectPath = baseDir;
		try {
			objectPath = getMetaDirectory(getMetaId(meta));
			// Keeps parameter.json and the metadata subfolders out of cleanup. Both the plain and
			// the slash-terminated names are excluded.
			final var toDelete = new DirectoryList(fs, objectPath)
			    .exclude("parameter.json")
			    .exclude("matrix")
			    .exclude("matrix" + "/")
			    .exclude("json")
			    .exclude("json" + "/");

			final var type = meta.path("type").asText(null);
			if (type == null)
				throw new IllegalArgumentException("Unable process pricing parameter data, no 'type' defined!");
			if (TransformPricingParameter.TABLE_TYPES_SIMPLE.contains(type)) {
				objectPath = fs.createFilePath(objectPath, "data_simple.csv");
				// Sorting changes the caller's list in place so that CSV rows come out in a stable
				// order.
				data.sort(TransformPricingParameter.COMPARATOR_DATA_SIMPLE);
				new ObjectNodeCsvWriter(fs.writer(objectPath), "name,value").writeAll(data, TransformPricingParameter.LIST_NAME_VALUE);
			} else if ("RANGE".equals(type)) {
				objectPath = fs.createFilePath(objectPath, "data_range.csv");
				data.sort(TransformPricingParameter.COMPARATOR_DATA_RANGE);
				new ObjectNodeCsvWriter(fs.writer(objectPath), "value,lowerBound,upperBound").writeAll(data, TransformPricingParameter.LIST_RANGE);
			} else if ("MATRIX".equals(type)) {
				final var matrixType = meta.path("valueType").asText(null);
				if (matrixType == null)
					throw new IllegalArgumentException("Unable to process pricing parameter data, no 'valueType' defined!");
				// The valueType must appear both in the index list and in the comparator map. The
				// index then picks both the file name and the CSV header.
				final var matrixIndex = TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES.indexOf(matrixType);
				final var dataComparator = TransformPricingParameter.COMPARATOR_DATA_MATRIX.get(matrixType);
				if (matrixIndex == -1 || dataComparator == null)
					throw new IllegalArgumentException("Unable to process pricing parameter data, valueType must be one of %s, but found '%s'!".formatted(TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES, matrixType));
				data.sort(dataComparator);
				objectPath = fs.createFilePath(objectPath, TransformPricingParameter.FILENAMES_MATRIX_DATA.get(matrixIndex));
				new ObjectNodeCsvWriter(fs.writer(objectPath), TransformPricingParameter.CSV_HEADER_MATRIX.get(matrixIndex)).writeAll(data, TransformPricingParameter.LIST_MATRIX.get(matrixType));
			} else if ("JSON".equals(type)) {
				final var jsonType = meta.path("valueType").asText(null);
				if (jsonType == null)
					throw new IllegalArgumentException("Unable to process pricing parameter data, no 'valueType' defined!");
				final var jsonIndex = TransformPricingParameter.JSON_TABLE_VALUE_TYPES.indexOf(jsonType);
				if (jsonIndex == -1)
					throw new IllegalArgumentException("Unable to process pricing parameter data, valueType must be one of %s, but found '%s'!".formatted(TransformPricingParameter.JSON_TABLE_VALUE_TYPES, jsonType));
				objectPath = fs.createFilePath(objectPath, TransformPricingParameter.FILENAMES_JSON_DATA.get(jsonIndex));
				// JSON tables take their columns from the data itself. The same headers drive the
				// sort, the header row and the written fields.
				final var headers = TransformPricingParameter.getJsonTypeHeader(jsonType, data);
				data.sort(new ObjectNodeTextComparator(headers));
				new ObjectNodeCsvWriter(fs.writer(objectPath), String.join(",", headers)).writeAll(data, headers);
			} else {
				throw new IllegalArgumentException("Unable to process pricing parameter data, 'type' must be one of %s, but found '%s'!".formatted(TransformPricingParameter.TABLE_TYPES_ALL, type));
			}
			// The freshly written data file is excluded last, so cleanup keeps it.
			toDelete.exclude(objectPath);
			objectPath = toDelete.getDirectory();
			toDelete.cleanup();
		} catch (final Exception e) {
			throw new ProcessingException(objectPath, null, e);
		}
	}

}
