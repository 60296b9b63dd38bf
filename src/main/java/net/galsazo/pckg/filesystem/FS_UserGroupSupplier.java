/*
 * Reads user groups from Security/userGroups.csv under the root, returning null when the Security
 * directory or the file is not readable. Rows are read eagerly into a list with the
 * TransformGroup.FIELDS columns. Each row is tagged with a source id, built from its URL-encoded
 * uniqueName, and the code UG.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.galsazo.pckg.csv.ObjectNodeCsvReader;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformGroup;
import net.galsazo.pckg.transform.TransformUser;
import net.galsazo.pckg.utils.PackagingUtils;

/**
 * 
 * @implNote Reads items from SRC_ROOT/Security/userGroups.csv file
 */
public class FS_UserGroupSupplier implements BasicSupplier {

	private final Path rootDir;
	private final FileSystemOps fs;

	public FS_UserGroupSupplier(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		Path sourceObject = rootDir;
		try {
			Path mainDir = fs.createFilePath(rootDir, "Security");
			if (!fs.isReadable(mainDir)) {
				return null;
			}
			sourceObject = fs.createFilePath(mainDir, "userGroups.csv");
			if (!fs.isReadable(sourceObject)) {
				return null;
			}
			try (ObjectNodeCsvReader reader = setupObjectReader(sourceObject)) {
				List<ObjectNode> objectNodes = reader.readAll(ctx.objectMapper(), TransformGroup.FIELDS);
				objectNodes.forEach(x -> ItemMarkers.setSourceId(x, "Security/userGroups.csv#"+PackagingUtils.urlEncodeProperty(x, "uniqueName"), "UG"));
				return objectNodes;
			}
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
	}

	/**
	 * Opens a CSV reader over the file and registers a per-row transformation. It converts each
	 * present field listed in TransformUser.FIELDS_decimal to a double, so "1.5" becomes 1.5.
	 * Absent fields stay absent, and the reader is closed by the try-with-resources in getData.
	 */
	private ObjectNodeCsvReader setupObjectReader(Path sourceObject) throws IOException {
		ObjectNodeCsvReader reader = new ObjectNodeCsvReader(fs.reader(sourceObject), 2);
		reader.withTransformation(node -> {
			for (String f : TransformUser.FIELDS_decimal) {
				JsonNode field = node.path(f);
				if (!field.isMissingNode()) {
					node.put(f, field.asDouble());
				}
			}
			return node;
		});
		return reader;
	}
}
