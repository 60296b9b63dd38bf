/*
 * Reads the pricing parameter folders written under "PricingParameter" back into JSON nodes. init
 * scans the folders once and caches each parameter.json under an id. Each node is tagged with that
 * id as its source marker. getMetadata and getData then find the folder again through that marker.
 * getDirectoryNaming turns the cache into a business key → folder name lookup, which the consumer
 * uses in additive mode.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiFunction;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.csv.ObjectNodeCsvReader;
import net.galsazo.pckg.processing.PricingParameterSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.transform.TransformPricingParameter;
import net.galsazo.pckg.utils.AttributeUtils;

public class FS_PricingParameterSupplier implements PricingParameterSupplier {

	private final Path rootDir;

	private final FileSystemOps fs;

	public FS_PricingParameterSupplier(final Path rootDir, final FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	/**
	 * Both maps stay null until init succeeds. A TreeMap makes getLookupTables return tables in
	 * sorted id order.
	 */
	private Map<String, ObjectNode> id2Meta = null;

	private Map<String, Path> id2Path = null;

	private void init(final ProcessingContext ctx) {
		if (id2Meta == null) {
			var sourceObject = rootDir;
			// The maps are filled in locals and published only after the whole scan succeeds. A
			// failed scan leaves the fields null, so the next call scans again.
			final Map<String, ObjectNode> id2Meta = new TreeMap<>();
			final Map<String, Path> id2Path = new HashMap<>();
			try {
				final var mainDir = fs.createFilePath(rootDir, "PricingParameter");
				sourceObject = mainDir;
				final List<Path> directories = fs.list(mainDir);
				for (final var directory : directories) {
					sourceObject = fs.createFilePath(directory, "parameter.json");
					// Folders without a readable parameter.json are skipped with a warning instead
					// of failing the scan.
					if (!fs.isReadable(sourceObject)) {
						ctx.warn(mainDir, "Directory '%s' is ignored, it does not contain '%s'.".formatted(directory, "parameter.json"), null);
						continue;
					}
					try (BufferedReader reader = fs.reader(sourceObject)) {
						ObjectNode meta = (ObjectNode) ctx.objectReader().readTree(reader);
						String id = "PricingParameter/" + directory.getFileName();
						// Drops one trailing '/', so "PricingParameter/x/" and
						// "PricingParameter/x" map to the same id.
						if (id.charAt(id.length() - 1) == '/')
							id = id.substring(0, id.length() - 1);
						ItemMarkers.setSourceId(meta, id, "LT");
						ProcessingMarkers.setTransformationType(meta, TransformPricingParameter.DESCRIPTOR.getName());
						id2Meta.put(id, meta);
						id2Path.put(id, directory);
					}
				}
			} catch (final Exception e) {
				throw new ProcessingException(sourceObject, null, e);
			}

			this.id2Meta = id2Meta;
			this.id2Path = id2Path;
		}
	}

	@Override
	public Iterable<ObjectNode> getLookupTables(final ProcessingContext ctx) {
		init(ctx);
		return id2Meta.values();
	}

	@Override
	public List<ObjectNode> getMetadata(final ProcessingContext ctx, final ObjectNode metaNode) {
		// Only MATRIX and JSON tables have a metadata subfolder. Any other type is rejected.
		final var type = metaNode.path("type").asText(null);
		switch (type) {
			case "MATRIX" -> {
				return getMetadata(ctx, metaNode, "matrix");
			}
			case "JSON" -> {
				return getMetadata(ctx, metaNode, "json");
			}
			default -> {
				throw new IllegalStateException("Unsupported table type '%s'".formatted(type));
			}
		}
	}

	private List<ObjectNode> getMetadata(final ProcessingContext ctx, final ObjectNode metaNode, final String directory) {
		init(ctx);
		final var dirPath = getMetaDirectory(getMetaId(metaNode));
		final var metaDir = fs.createFilePath(dirPath, directory);
		var objectId = metaDir;
		try {
			// A missing or unreadable subfolder yields an empty immutable list, not an error.
			if (fs.isReadable(metaDir)) {
				final List<Path> metaList = fs.list(metaDir);
				final var retVal = new ArrayList<ObjectNode>(metaList.size());
				for (final var path : metaList) {
					objectId = path;
					final var filename = path.getName(path.getNameCount() - 1).toString();
					// Only readable ".json" entries are loaded. Other files in the subfolder are
					// ignored.
					if (fs.isReadable(path) && filename.endsWith(".json")) {
						try (BufferedReader reader = fs.reader(objectId)) {
							final var attributeName = AttributeUtils.parseAttributeNameFromFilename(filename);
							final ObjectNode data = (ObjectNode) ctx.objectReader().readTree(reader);
							// Restores the fieldName that the consumer stripped and encoded in the
							// file name.
							data.put("fieldName", attributeName);
							retVal.add(data);
						}
					}
				}
				return retVal;
			}
			return ImmutableList.of();
		} catch (final Exception e) {
			throw new ProcessingException(objectId, null, e);
		}
	}

	private String getMetaId(final ObjectNode metaNode) {
		final JsonNode id = ProcessingMarkers.getSourceId(metaNode);
		if (id.isMissingNode())
			throw new IllegalStateException("Using wrong metaNode, missing PROCESS/sourceId");
		return id.asText();
	}

	private Path getMetaDirectory(final String id) {
		final Path dirPath = id2Path.get(id);
		if (dirPath == null)
			throw new IllegalStateException("Using wrong metaNode, no path found for %s".formatted(id));
		return dirPath;
	}

	@Override
	public List<ObjectNode> getData(final ProcessingContext ctx, final ObjectNode metaNode) {
		init(ctx);
		final var mapper = ctx.objectMapper();
		Path objectPath = null;
		try {
			// get metadata
			final String id =  getMetaId(metaNode);
			// The folder lookup below throws for an unknown id before the null check on meta can
			// be reached.
			final ObjectNode meta = id2Meta.get(id);
			objectPath = getMetaDirectory(id);
			if (meta == null)
				throw new IllegalArgumentException("Unable to read data, no meta information is available!");
			final var type = meta.path("type").asText(null);
			if (type == null)
				throw new IllegalArgumentException("Unable to read data, no 'type' defined!");
			// The type picks the CSV file and column list. These mirror the files that
			// FS_PricingParameterConsumer.acceptData writes.
			if (TransformPricingParameter.TABLE_TYPES_SIMPLE.contains(type)) {
				objectPath = fs.createFilePath(objectPath, "data_simple.csv");
				return new ObjectNodeCsvReader(fs.reader(objectPath), 2).readAll(mapper, TransformPricingParameter.LIST_NAME_VALUE);
			} else if ("RANGE".equals(type)) {
				objectPath = fs.createFilePath(objectPath, "data_range.csv");
				return new ObjectNodeCsvReader(fs.reader(objectPath), 3).withTransformation(TransformPricingParameter.RangeValuesTransformation.INSTANCE).readAll(mapper, TransformPricingParameter.LIST_RANGE);
			} else if ("MATRIX".equals(type)) {
				final var matrixType = meta.path("valueType").asText(null);
				if (matrixType == null)
					throw new IllegalArgumentException("Unable to read matrix data, no 'valueType' defined!");
				final var matrixIndex = TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES.indexOf(matrixType);
				final var columnNames = TransformPricingParameter.LIST_MATRIX.get(matrixType);
				if (matrixIndex == -1 || columnNames == null)
					throw new IllegalArgumentException("Unable to read matrix data, valueType must be one of %s, but found '%s'!".formatted(TransformPricingParameter.MATRIX_TABLE_VALUE_TYPES, matrixType));
				objectPath = fs.createFilePath(objectPath, TransformPricingParameter.FILENAMES_MATRIX_DATA.get(matrixIndex));
				return new ObjectNodeCsvReader(fs.reader(objectPath), -1).readAll(mapper, columnNames);
			} else if ("JSON".equals(type)) {
				final var jsonType = meta.path("valueType").asText(null);
				if (jsonType == null)
					throw new IllegalArgumentException("Unable to read json data, no 'valueType' defined!");
				final var jsonIndex = TransformPricingParameter.JSON_TABLE_VALUE_TYPES.indexOf(jsonType);
				if (jsonIndex == -1)
					throw new IllegalArgumentException("Unable to read json data, valueType must be one of %s, but found '%s'!".formatted(TransformPricingParameter.JSON_TABLE_VALUE_TYPES, jsonType));
				objectPath = fs.createFilePath(objectPath, TransformPricingParameter.FILENAMES_JSON_DATA.get(jsonIndex));
				// JSON tables pass no column list, because their columns vary per table.
				return new ObjectNodeCsvReader(fs.reader(objectPath), 2).readAll(mapper, null);
			} else {
				throw new IllegalArgumentException("Unable to read data, 'type' must be one of %s, but found '%s'!".formatted(TransformPricingParameter.TABLE_TYPES_ALL, type));
			}
		} catch (final Exception e) {
			// Unlike the other methods, read failures are reported through ctx.error and give an
			// empty list, so one bad table does not stop the run. If no path was resolved yet, the
			// message names the business key instead.
			final var bk = TransformPricingParameter.businessKey(metaNode);
			ctx.error(metaNode, bk, "Unable to read csv data " + Optional.ofNullable(objectPath).map(Path::toString).orElse(bk.toString()) + "!", e);
			return Collections.emptyList();
		}
	}

	private Map<BusinessKey, String> directoryNaming;

	public BiFunction<BusinessKey, ObjectNode, String> getDirectoryNaming(final ProcessingContext ctx) {
		init(ctx);
		if (directoryNaming == null) {
			// Sized so the entries fit without a rehash at the default load factor. For example,
			// 30 tables give a capacity of 30*4/3+1 = 41, which is above 30/0.75 = 40.
			final Map<BusinessKey, String> directoryNaming = new HashMap<>(id2Meta.size() * 4 / 3 + 1);
			for (final var entry : id2Meta.entrySet()) {
				final var businessKey = TransformPricingParameter.businessKey(entry.getValue());
				// Strips the "PricingParameter/" prefix, so "PricingParameter/abc" maps to "abc".
				directoryNaming.put(businessKey, entry.getKey().substring("PricingParameter".length() + 1));
			}
			this.directoryNaming = directoryNaming;
		}
		// Business keys found on disk reuse their folder name. Unknown keys fall back to the
		// naming strategy of fs.
		return (businessKey, ignored) -> {
			final var retVal = directoryNaming.get(businessKey);
			return retVal != null ? retVal : fs.namingStrategy().apply(businessKey, ignored);
		};
	}

}
