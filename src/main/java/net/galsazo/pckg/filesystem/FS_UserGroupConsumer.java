/*
 * Collects user groups keyed by uniqueName and writes them to Security/userGroups.csv on close, in
 * uniqueName order. The first acceptData call creates the Security directory. In additive mode it
 * then reads the existing file's rows before opening the writer on the same path. close adds back
 * existing rows whose uniqueName was not accepted in this run. It writes one row per group using
 * the columns of TransformGroup.FIELDS, then clears the state.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.galsazo.pckg.csv.ObjectNodeCsvReader;
import net.galsazo.pckg.csv.ObjectNodeCsvWriter;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformGroup;
import net.galsazo.pckg.utils.PackagingUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @implNote Writes user groups to SRC_ROOT/Security/userGroups.csv file
 */
public class FS_UserGroupConsumer implements BasicConsumer {

	private final Path rootDir;
	private Path baseDir;
	private final FileSystemOps fs;
	private ObjectNodeCsvWriter writer = null;
	private Path csvPath = null;
	/**
	 * Captured on the first acceptData call so close can report errors.
	 */
	private ProcessingContext ctx;
	private Map<String, ObjectNode> processedMap = null;
	private List<ObjectNode> existingItems = null;

	public FS_UserGroupConsumer(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode item) {
		Path sourceObject = baseDir;
		try {
			if (writer == null) {
				if (baseDir == null) {
					sourceObject = rootDir;
					baseDir = fs.createDirectory(rootDir, "Security");
				}
				csvPath = sourceObject = fs.createFilePath(baseDir, "userGroups.csv");
				processedMap = new TreeMap<>();
				if (fs.isAdditive() && fs.isReadable(csvPath)) {
					existingItems = new ObjectNodeCsvReader(fs.reader(sourceObject), 2).readAll(ctx.objectMapper(), TransformGroup.FIELDS);
				}
				this.ctx = ctx;
				writer = new ObjectNodeCsvWriter(fs.writer(sourceObject), String.join(",", TransformGroup.FIELDS));
			} else {
				sourceObject = csvPath;
			}
			String name = item.path("uniqueName").asText();
			// Groups without a uniqueName are skipped with a warning, and for a repeated
			// uniqueName the first group accepted wins.
			if (StringUtils.isEmpty(name)) {
				ctx.warn(item, "Empty group's uniqueName detected, group is ignored!", null);
			} else if (processedMap.get(name) == null) {
				processedMap.put(name, item);
				ItemMarkers.setTargetId(item, "Security/userGroups.csv#"+PackagingUtils.urlEncodeProperty(item, "uniqueName"));
			} else {
				ctx.warn(item, TransformGroup.businessKey(item), "Duplicate group detected, group %s was already processed!", null);
			}
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
	}

	@Override
	public void close() {
		if (writer != null) {
			try {
				// Groups from this run take precedence over existing rows with the same
				// uniqueName. Existing rows with an empty uniqueName are dropped.
				if (existingItems != null) {
					for(ObjectNode existingItem : existingItems) {
						String key = existingItem.path("uniqueName").asText("");
						if (!key.isEmpty() && processedMap.get(key) == null)
							processedMap.put(key, existingItem);
					}
				}
				for (ObjectNode item : processedMap.values()) {
					writer.writeRow(TransformGroup.FIELDS.stream().map(i -> item.path(i).asText()).collect(Collectors.toList()));
				}
			} catch (Exception e) {
				// Write and close failures are reported to the context instead of being thrown.
				// Because the finally block nulls the writer, a second close does nothing.
				ctx.error(csvPath, "Unable to  write to file! ", e);
			}
			try {
				writer.close();
			} catch (Exception e) {
				ctx.error(csvPath, "Unable to close file! ", e);
			} finally {
				writer = null;
				ctx = null;
				csvPath = null;
				processedMap = null;
			}
		}
	}

}
