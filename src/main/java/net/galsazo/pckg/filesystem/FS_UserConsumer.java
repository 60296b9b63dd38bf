/*
 * Writes a user as a JSON file only when it carries a field outside the users.csv header, and
 * collects a CSV row for every user. The whole users.csv is written on close. The first acceptData
 * call loads the existing header and rows, and later calls reuse that state. The header is
 * therefore only known, and the file only written, once acceptData has run before close. Rows sit
 * in a TreeMap keyed by loginName, so the file comes out sorted by loginName. In additive mode,
 * existing rows are kept unless an accepted user replaces them.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.csv.ObjectNodeCsvWriter;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformUser;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @implNote Writes user as JSON to SRC_ROOT/Security/User/USER_KEY.json, if
 *           there is at least one field that is not covered in users.csv file;
 *           the user is also written as row in Security/users.csv.
 */
public class FS_UserConsumer implements BasicConsumer {

	private static final Logger LOG = LoggerFactory.getLogger(FS_UserConsumer.class);

	/**
	 * Used when the Security directory is not readable or users.csv yields no columns.
	 */
	private static final List<String> DEFAULT_CSV_HEADER = Arrays.asList("loginName", "password");

	private final Path rootDir;
	private Path userDir;
	private final FileSystemOps fs;
	private List<String> usersCsvHeader = null;
	/**
	 * existingUsersCsv holds rows read from disk, while usersCsv holds the rows to be written,
	 * both keyed by loginName.
	 */
	private Map<String, ObjectNode> usersCsv = null;
	private Map<String, ObjectNode> existingUsersCsv = null;

	public FS_UserConsumer(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode item) {
		Path sourceObject = userDir;
		// One-time lazy load, where a null usersCsv serves as the not-yet-loaded flag.
		if (usersCsv == null) {
			Path mainDir = fs.createFilePath(rootDir, "Security");
			if (fs.isReadable(mainDir)) {
				Path usersCsvPath = fs.createFilePath(mainDir, "users.csv");
				try {
					Pair<List<String>, Map<String, ObjectNode>> pair = FS_UserSupplier.readUserCsvFile(fs, ctx,
							usersCsvPath);
					usersCsvHeader = pair.getLeft();
					existingUsersCsv = pair.getRight();
				} catch (Exception e) {
					throw new ProcessingException(usersCsvPath, "Unable to read users.csv file!", e);
				}
				if (usersCsvHeader.isEmpty())
					usersCsvHeader = null;
			}
			if (usersCsvHeader == null)
				usersCsvHeader = DEFAULT_CSV_HEADER;
			usersCsv = new TreeMap<>();
			if (existingUsersCsv == null)
				existingUsersCsv = Collections.emptyMap();
			if (fs.isAdditive())
				usersCsv.putAll(existingUsersCsv);
		}
		try {
			String itemFilename = TransformUser.businessKey(item).toFileName() + ".json";
			String id = "Security/" + itemFilename;
			ItemMarkers.setTargetId(item, id);
			// With header [loginName, password], an item holding only loginName, password and
			// __PROC gets no JSON file, while one that also has email does. __PROC never forces a
			// JSON file.
			boolean writeJson = true;
			if (usersCsvHeader != null) {
				writeJson = false;
				Iterator<String> fields = item.fieldNames();
				while (fields.hasNext()) {
					String key = fields.next();
					if (!"__PROC".equals(key)) {
						if (!usersCsvHeader.contains(key)) {
							writeJson = true;
							break;
						}
					}
				}
			}
			if (writeJson) {
				// Security/User is created only once, on the first user that needs a JSON file.
				if (userDir == null) {
					sourceObject = rootDir;
					Path baseDir = sourceObject = fs.createDirectory(rootDir, "Security");
					userDir = sourceObject = fs.createDirectory(baseDir, "User");
				}
				sourceObject = fs.createFilePath(userDir, itemFilename);
				fs.writeCanonicalJson(ctx, sourceObject, item);
			}
			updateCsvItem(item);
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}
	}

	/**
	 * Starts from the existing row with the same loginName, so columns read from disk survive,
	 * then copies each header column from the item. A header column missing from the item is
	 * removed from the row, except password, which keeps the value read from disk. An item without
	 * loginName is stored under the empty key.
	 */
	private void updateCsvItem(ObjectNode item) {
		if (usersCsvHeader != null) {
			String loginName = item.path("loginName").asText("");
			ObjectNode csvItem = existingUsersCsv.get(loginName);
			if (csvItem == null) {
				csvItem = item.objectNode();
			}
			for (String key : usersCsvHeader) {
				JsonNode jsonValue = item.path(key);
				if (!jsonValue.isMissingNode()) {
					csvItem.set(key, jsonValue);
				} else {
					if (!key.equals("password"))
						csvItem.remove(key);
				}
			}
			usersCsv.put(loginName, csvItem);
		}

	}

	/**
	 * Flattens array values into one text value, dropping empty elements, sorting and joining with
	 * '|', so [b, a, ""] becomes "a|b". It then creates Security if it is missing and writes the
	 * header and every row in loginName order.
	 */
	private void writeUsersCsv() {
		if (usersCsvHeader != null) {
			for (ObjectNode csvItem : usersCsv.values()) {
				Iterator<Map.Entry<String, JsonNode>> fields = csvItem.fields();
				while (fields.hasNext()) {
					Map.Entry<String, JsonNode> next = fields.next();
					JsonNode jsonValue = next.getValue();
					if (jsonValue.isArray()) {
						List<String> values = StreamSupport
								.stream(Spliterators.spliteratorUnknownSize(jsonValue.elements(), 0), false)
								.map(x -> x.asText("")).filter(x -> !x.isEmpty()).sorted().collect(Collectors.toList());
						next.setValue(new TextNode(StringUtils.join(values, '|')));
					}
				}
			}
			ObjectNodeCsvWriter writer = null;
			Path mainDir = fs.createFilePath(rootDir, "Security");
			if (!fs.isReadable(mainDir)) {
				try {
					mainDir = fs.createDirectory(rootDir, "Security");
				} catch (Exception e) {
					throw new ProcessingException(rootDir, "Unable to create Security!", e);
				}
			}
			Path usersCsvPath = fs.createFilePath(mainDir, "users.csv");
			try {
				writer = new ObjectNodeCsvWriter(fs.writer(usersCsvPath), StringUtils.join(usersCsvHeader, ','));
				writer.writeAll(usersCsv.values(), usersCsvHeader);
			} catch (Exception e) {
				throw new ProcessingException(usersCsvPath, "Unable to write users.csv!", e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						LOG.warn("Unable to close writer", e);
					}
				}
			}
		}

	}

	@Override
	public void close() {
		writeUsersCsv();
	}

}
