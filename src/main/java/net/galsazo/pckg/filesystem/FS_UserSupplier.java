/*
 * Supplies users by merging the JSON files in Security/User with rows of Security/users.csv,
 * matched by loginName. getIterator reads every .json file eagerly and overlays the non-empty CSV
 * values of the matching row, removing that row. It then appends the rows that matched no file, so
 * CSV-only users come last, in loginName order. readUserCsvFile parses and normalises users.csv,
 * and FS_UserConsumer also calls it and uses its header list.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.galsazo.pckg.csv.ObjectNodeCsvReader;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformUser;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 
 * @implNote User data is loaded from JSON files in Security/User and overridden with non-empty values
 *           from the users csv file; users found only in the csv file are added as well.
 */
public class FS_UserSupplier implements BasicSupplier {

	private final Path rootDir;
	private final FileSystemOps fs;

	public FS_UserSupplier(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		return BasicSupplier.toIterable(getIterator(ctx));
	}

	public Iterator<ObjectNode> getIterator(ProcessingContext ctx) {
		Path sourceObject = rootDir;
		try {
			Path mainDir = fs.createFilePath(rootDir, "Security");
			if (!fs.isReadable(mainDir)) {
				return null;
			}
			sourceObject = mainDir;
			Path subDir = fs.createFilePath(mainDir, "User");
			Path usersCsvFile = fs.createFilePath(mainDir, "users.csv");
			// Null is returned only when neither the User directory nor users.csv is readable.
			if (!fs.isReadable(subDir) & !fs.isReadable(usersCsvFile)) {
				return null;
			}
			sourceObject = subDir;
			List<Path> files = fs.list(subDir);
			Map<String, ObjectNode> csvData = readUserCsvFile(fs, ctx, usersCsvFile).getRight();
			List<ObjectNode> retVal = new LinkedList<>();
			for (Path file : files) {
				String fileName = file.getFileName().toString();
				ObjectNode item = null;
				if (fileName.endsWith(".json")) {
					try (BufferedReader reader = fs.reader(file)) {
						item = (ObjectNode) ctx.objectReader().readTree(reader);
						ItemMarkers.setSourceId(item, "Security/User/" + fileName, "U");
					} catch (Exception e) {
						throw new ProcessingException(file, null, e);
					}
				}
				if (item != null) {
					// Removing the matched row marks it as used, so it is not appended again at
					// the end.
					ObjectNode csvItem = csvData.remove(item.path("loginName").asText());
					if (csvItem != null) {
						Iterator<Map.Entry<String, JsonNode>> fields = csvItem.fields();
						while (fields.hasNext()) {
							Map.Entry<String, JsonNode> next = fields.next();
							// A CSV value overrides the JSON value only when it is non-empty. An
							// empty array or blank text keeps the JSON value, so a JSON "x" facing
							// a CSV "" stays "x".
							if (next.getValue().isArray() ? next.getValue().size() == 0 : (next.getValue().asText("")).isEmpty()) {
								fields.remove();
							} else {
								item.set(next.getKey(), next.getValue());
							}
						}
					}
					retVal.add(item);
				}

			}
			retVal.addAll(csvData.values());
			return retVal.iterator();
		} catch (Exception e) {
			throw new ProcessingException(sourceObject, null, e);
		}

	}

	private static final Pattern ARRAY_SPLITTER = Pattern.compile("\\|");

	/**
	 * Returns the CSV header and the rows keyed by loginName in a TreeMap. When the path is null
	 * or unreadable, both are empty. A missing loginName column fails the read, while unknown
	 * columns only produce a warning.
	 */
	public static Pair<List<String>, Map<String, ObjectNode>> readUserCsvFile(FileSystemOps fs, ProcessingContext ctx, Path usersCsv)
			throws IOException {
		if (usersCsv != null && fs.isReadable(usersCsv)) {
			ObjectNodeCsvReader reader = new ObjectNodeCsvReader(fs.reader(usersCsv), TransformUser.FIELDS.size());
			// Removes empty cells and trims other values, except password, which is kept as
			// written. Array fields are split on '|', with elements trimmed, empty ones dropped
			// and the rest sorted, so " b| a|" becomes ["a","b"]. Boolean and decimal fields are
			// then converted with asBoolean and asDouble.
			reader.withTransformation(node -> {
				Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
				while (fields.hasNext()) {
					Map.Entry<String, JsonNode> next = fields.next();
					String value = next.getValue().asText("");
					if (!value.isEmpty()) {
						if (!"password".equals(next.getKey())) {
							next.setValue(new TextNode(value.trim()));
						}
					} else {
						fields.remove();
					}
				}
				for (String arrayField : TransformUser.FIELDS_arrays) {
					String field = node.path(arrayField).asText("");
					if (!field.isEmpty()) {
						node.set(arrayField, ARRAY_SPLITTER.splitAsStream(field)
								.map(String::trim)
								.filter(s -> !s.isEmpty())
								.sorted()
								.collect(node::arrayNode, ArrayNode::add, ArrayNode::addAll));
					} else {
						node.remove(arrayField);
					}
				}
				for (String f : TransformUser.FIELDS_boolean) {
					JsonNode field = node.path(f);
					if (!field.isMissingNode()) {
						node.put(f, field.asBoolean());
					}
				}
				for (String f : TransformUser.FIELDS_decimal) {
					JsonNode field = node.path(f);
					if (!field.isMissingNode()) {
						node.put(f, field.asDouble());
					}
				}
				return node;
			});
			List<ObjectNode> userNodes = reader.readAll(ctx.objectMapper(), null);
			List<String> headers = reader.getHeaders();
			if (!headers.contains("loginName")) {
				throw new ProcessingException(usersCsv, "No loginName column found!", null);
			}
			List<String> unrecognizedColumns = headers.stream().filter(x -> !TransformUser.FIELDS.contains(x)).collect(Collectors.toList());
			if (!unrecognizedColumns.isEmpty()) {
				ctx.warn(usersCsv, "Columns " + unrecognizedColumns + " are ignored, valid column names are: " + TransformUser.FIELDS, null);
			}
			// Starts at 1 for the header line, so the first data row is reported as row 2. Rows
			// with an empty or already-seen loginName are skipped with a warning, and the first
			// occurrence wins.
			int row = 1;
			Map<String, ObjectNode> retVal = new TreeMap<>();
			for (ObjectNode node : userNodes) {
				row++;
				String loginName = node.path("loginName").asText("");
				if (loginName.isEmpty()) {
					ctx.warn(usersCsv, "Row " + row + " is ignored because of empty loginName.", null);
					continue;
				} else if (retVal.get(loginName) != null) {
					ctx.warn(usersCsv, "Row " + row + " is ignored, a row with the same loginName was already processed.", null);
					continue;
				}
				retVal.put(loginName, node);
			}
			return Pair.of(headers, retVal);
		}
		return Pair.of(new ArrayList<>(), new TreeMap<>());
	}
}
