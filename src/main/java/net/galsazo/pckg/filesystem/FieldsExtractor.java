/*
 * Splits the field objects of a JSON item into separate JSON files under a subdirectory of the
 * item's directory, and puts them back together when reading. On writing, each element of the
 * field array is written to a file named after its name or business key, and the array in the item
 * is replaced by a sorted list of those names. Ranked fields also get their order saved to
 * ranks.csv. On reading, the list of names, or an object keyed by name, is turned back into full
 * field objects, and ranks are restored from the row positions in ranks.csv. Existing files whose
 * names differ only in letter case are rewritten in place and then renamed, and files left in the
 * directory go through DirectoryList cleanup.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.csv.CsvReader;
import net.galsazo.pckg.csv.CsvWriter;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldsExtractor {
    private static final Logger log = LoggerFactory.getLogger(FieldsExtractor.class);
    private static final String FIELD_fields = "fields";
    /**
     * Shared by writing and reading: rows hold field names in rank order, and a row's position
     * becomes the rank on reading.
     */
    private static final String FILENAME_ranks = "ranks.csv";

    /**
     * Loads fields from files that are described by 'fields' array. The array is replaced by
     * an array of field objects loaded from json files.
     *
     * @param item where 'fields' should be set.
     * @param fs storage where to load the fields from.
     * @param itemDirectory where fields JSON files are stored
     * @param ctx processing context
     */
    public static void readRankedFieldsFromFiles(final ObjectNode item,
                                                 final FileSystemOps fs,
                                                 final Path itemDirectory,
                                                 final ProcessingContext ctx) {
        // Reads the "fields" array of the item with ranks applied from ranks.csv in the item
        // directory.
        readFieldsFromFiles(FIELD_fields, item, fs, itemDirectory, ctx, true);
    }

    public static void readFieldsFromFiles(final String fieldName,
                                           final ObjectNode item,
                                           final FileSystemOps fs,
                                           final Path itemDirectory,
                                           final ProcessingContext ctx,
                                           final boolean ranked) {
        // A list of names comes back as an object of empty objects keyed by name, so both forms go
        // through the same per-field loop; when the property is missing, the item ends up with an
        // empty array.
        JsonNode fields = getFields(item, fieldName);
        // Stays null when ranks are not wanted or ranks.csv is not readable, and the per-field
        // loop treats these cases differently from an empty map.
        Map<String, Integer> ranks = ranked ? getRanks(itemDirectory, fields, fs): null;
        final Path fieldsDir = fs.createFilePath(itemDirectory, fieldName);

        final ArrayNode newFields = readFieldsFromFiles(item, fields, fs, ctx, ranks, fieldsDir, ranked);
        item.set(fieldName, newFields);
    }

    /**
     * Writes fields to separate JSON files placed in 'fields' subdirectory.
     * The file name corresponds with field name.
     * The names of ranked fields are written in rank order into 'ranks.csv'.
     * 'fields' array is added to given item's JsonNode.
     * @param item item to serialize.
     * @param itemDirectory where fields directory should be created.
     * @param itemFileName filename where written the item without being spread.
     * @param fs filesystem to use.
     * @param ctx processing context.
     * @throws ProcessingException when error occurs
     */
    public static void writeItemWithRankedFiles(final ObjectNode item,
                                                final Path itemDirectory,
                                                final String itemFileName,
                                                final FileSystemOps fs,
                                                final ProcessingContext ctx) throws ProcessingException {
        // Passes returnBack as true, so the caller's item is left with its full field objects
        // after the write.
        writeItemWithRankedFiles(item, itemDirectory, itemFileName, fs, ctx, true);
    }

    public static void writeItemWithRankedFiles(final ObjectNode item,
                                                final Path itemDirectory,
                                                final String itemFileName,
                                                final FileSystemOps fs,
                                                final ProcessingContext ctx,
                                                final boolean returnBack) throws ProcessingException {
        // Holds the path being worked on at each step, so the ProcessingException thrown at the
        // end names the file or directory that failed.
        Path sourceObject = itemDirectory;
        try {
            final JsonNode fieldsNode = item.path(FIELD_fields);

            if (fieldsNode.isArray()) {
                final List<Pair<Integer, String>> ranks = new ArrayList<>();
                Path fieldsDirectory = fs.createDirectory(itemDirectory, FIELD_fields);

                final DirectoryList toDelete = new DirectoryList(fs, fieldsDirectory);
                final Map<String, Path> toRename = new HashMap<>();
                sourceObject = fieldsDirectory;
                for (final JsonNode elemNode : fieldsNode) {
                    final ObjectNode elem = (ObjectNode) elemNode;
                    final String name = elem.get("name").asText();
                    elem.remove("name");
                    final JsonNode removed = elem.remove("rank");
                    // A missing, zero or non-numeric rank becomes Integer.MAX_VALUE, which marks
                    // the field as unranked; rank 0 is what the reader gives fields absent from
                    // ranks.csv, so reading and then writing keeps them unranked.
                    int rank = removed != null ? removed.asInt(Integer.MAX_VALUE) : Integer.MAX_VALUE;
                    if (rank == 0) {
                        rank = Integer.MAX_VALUE;
                    }
                    ranks.add(Pair.of(rank, name));

                    sourceObject = fs.createFilePath(fieldsDirectory, name + ".json");
                    // When a file exists whose name differs only in letter case, the data is
                    // written over that file and it is queued for renaming to the exact name, so a
                    // case-insensitive file system does not end up with two files.
                    Path existingCaseInsensitivePath = toDelete.getCaseInsensitiveExistingPath(sourceObject)
                            .orElse(sourceObject);
                    if (!existingCaseInsensitivePath.toString().equals(sourceObject.toString())) {
                        toRename.put(existingCaseInsensitivePath.toString(), sourceObject);
                    }
                    // Marks this file as still in use before the directory list is cleaned up.
                    toDelete.exclude(existingCaseInsensitivePath);

                    // The name and rank are removed before this write, so the file holds only the
                    // field body; the name is carried by the file name and the rank by ranks.csv.
                    fs.writeCanonicalJson(ctx, existingCaseInsensitivePath, elem);
                    // return back everything removed to the original document
                    if (returnBack) {
                       elem.put("name", name);
                    }
                    // The rank is put back whether or not returnBack is set, unlike the name.
                    if (removed != null) {
                        elem.set("rank", removed);
                    }
                }

                final Path ranksFile = fs.createFilePath(itemDirectory, FILENAME_ranks);
                sourceObject = ranksFile;
                // writeRanksFile sorts the list by rank in place, and the next step sorts it again
                // by name.
                writeRanksFile(fs, ranksFile, ranks);

                // Pair is a Map.Entry, so this orders by field name; the names array in the item
                // is alphabetical, while rank order lives only in ranks.csv.
                ranks.sort(Map.Entry.comparingByValue());
                final List<TextNode> sortedFields = ranks.stream().map(pair -> item.textNode(pair.getValue())).collect(Collectors.toList());

                item.putArray(FIELD_fields).addAll(sortedFields);

                // Cleanup and renaming run after every field file is written, so the renamed
                // files, already excluded, are not removed.
                sourceObject = toDelete.getDirectory();
                toDelete.cleanup();
                rename(toRename);
            }
            if (!StringUtils.isEmpty(itemFileName)) {
                sourceObject = fs.createFilePath(itemDirectory, itemFileName);
                // The item is written with its field array replaced by the sorted names, so the
                // item file holds only references to the field files.
                fs.writeCanonicalJson(ctx, sourceObject, item);
            }
            if (returnBack) {
                // fieldsNode was taken before the array was replaced, so this puts back the
                // original field objects.
                item.set(FIELD_fields, fieldsNode);
            }
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    /**
     * Writes fields to separate JSON files placed in subdirectory named by descriptor.getName().
     * The file name corresponds with business key of the field.
     * An array of the sorted keys named by descriptor.getName() is added to given item's JsonNode.
     * @param item item to serialize.
     * @param itemDirectory where fields directory should be created.
     * @param itemFileName filename where written the item without being spread.
     * @param fs filesystem to use.
     * @param ctx processing context.
     * @throws ProcessingException when error occurs
     */
    public static void writeItemWithoutRank(final TypeDescriptor descriptor,
                                            final boolean removeKeyFields,
                                            final boolean returnBack,
                                            final ObjectNode item,
                                            final Path itemDirectory,
                                            final String itemFileName,
                                            final FileSystemOps fs,
                                            final ProcessingContext ctx) throws ProcessingException {
        Path sourceObject = itemDirectory;
        List<String> businessKeyFields = descriptor.businessKeyFields();
        final String elementName = descriptor.getName();

        try {
            final JsonNode fieldsNode = item.path(elementName);
            // Unlike the ranked variant, the directory is created even when the item has no array
            // under this name.
            final Path fieldsDirectory = fs.createDirectory(itemDirectory, elementName);
            if (fieldsNode.isArray()) {
                final DirectoryList toDelete = new DirectoryList(fs, fieldsDirectory);
                final Map<String, Path> toRename = new HashMap<>();
                sourceObject = fieldsDirectory;
                final List<String> fields = new ArrayList<>();
                for (final JsonNode elemNode : fieldsNode) {
                    final ObjectNode elem = (ObjectNode) elemNode;
                    // The file name comes from the business key's text form, computed before the
                    // key fields are removed from the element.
                    final BusinessKey businessKey = descriptor.businessKey(elem);
                    final String name = businessKey.toString();
                    if (removeKeyFields) {
                        // This works on the caller's element; the values survive only in
                        // businessKey, from which they are put back below.
                        businessKeyFields.forEach(elem::remove);
                    }

                    sourceObject = fs.createFilePath(fieldsDirectory, name + ".json");
                    Path existingCaseInsensitivePath = toDelete.getCaseInsensitiveExistingPath(sourceObject)
                            .orElse(sourceObject);
                    if (!existingCaseInsensitivePath.toString().equals(sourceObject.toString())) {
                        toRename.put(existingCaseInsensitivePath.toString(), sourceObject);
                    }
                    toDelete.exclude(existingCaseInsensitivePath);

                    fs.writeCanonicalJson(ctx, existingCaseInsensitivePath, elem);
                    // return back everything removed to the original document
                    if (removeKeyFields && returnBack) {
                        // Assumes the key segments are in the same order as businessKeyFields;
                        // restored values are always strings, null becoming "", so a numeric key
                        // field comes back as text.
                        List<Object> values = businessKey.getSegments();
                        for (int i = 0; i < businessKeyFields.size(); i++) {
                            elem.put(businessKeyFields.get(i), values.get(i) != null ? values.get(i).toString() : "");
                        }
                    }
                    fields.add(name);
                }

                // Natural String order is case-sensitive: for names "b", "A" and "a" the array
                // becomes ["A", "a", "b"].
                Collections.sort(fields);
                final List<TextNode> sortedFields = fields.stream().map(item::textNode).collect(Collectors.toList());
                item.putArray(elementName).addAll(sortedFields);

                sourceObject = toDelete.getDirectory();
                toDelete.cleanup();
                rename(toRename);
            }
            if (!StringUtils.isEmpty(itemFileName)) {
                sourceObject = fs.createFilePath(itemDirectory, itemFileName);
                fs.writeCanonicalJson(ctx, sourceObject, item);
            }
            if (returnBack) {
                item.set(elementName, fieldsNode);
            }
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    private static void rename(Map<String, Path> toRename) {
        // Each key is the path of an existing file whose letter case differs; it is renamed to the
        // exact name that the field now has.
        toRename.forEach((k, v) -> {
            try {
                // Path.toFile throws UnsupportedOperationException for paths not on the default
                // file system, such as paths inside a zip, and those renames are skipped.
                Path.of(k).toFile().renameTo(v.toFile());
            } catch (UnsupportedOperationException ex) {
                log.info("Ignore ZipPath", ex.getMessage());
            }
        });
    }

    private static void writeRanksFile(final FileSystemOps fs,
                                       final Path ranksFile,
                                       final List<Pair<Integer, String>> ranks) throws IOException {
        final CsvWriter csvWriter = new CsvWriter(fs.writer(ranksFile), true);

        // Pair compares by rank first and then by name, so equal ranks are written alphabetically
        // and every Integer.MAX_VALUE entry comes last.
        ranks.sort(Comparator.naturalOrder());
        for (Pair<Integer, String> pair : ranks) {
            // Everything from the first unranked entry onward is left out. For a=2, b unranked and
            // c=1, the file holds rows c then a, and b is not written.
            if (pair.getKey() == Integer.MAX_VALUE) {
                // field without rank setting - do not put in ranks.csv => put in alphabetical order
                break;
            }
            csvWriter.writeRow(pair.getValue());
        }
        csvWriter.close();
    }

    private static JsonNode getFields(final ObjectNode item, final String fieldName) {
        JsonNode fields = item.path(fieldName);
        // Jackson's path never returns null, so an absent property arrives as a MissingNode and
        // passes through unchanged.
        if (fields == null) {
            return null;
        }
        if (fields.isArray()) {
            final ObjectNode objectFields = item.objectNode();
            for (final JsonNode name : fields) {
                objectFields.putObject(name.asText());
            }
            fields = objectFields;
        }
        return fields;
    }

    private static Map<String, Integer> getRanks(final Path itemDirectory,
                                                 final JsonNode fields,
                                                 final FileSystemOps fs) {
        final Path rankFile = fs.createFilePath(itemDirectory, "ranks.csv");
        Map<String, Integer> ranks = null;
        if (fs.isReadable(rankFile)) {
            // Sized so that one entry per field fits without rehashing at the default load factor
            // of 0.75.
            ranks = new HashMap<>(fields.size() * 4 / 3 + 1);
            try {
                final CsvReader csvReader = new CsvReader(fs.reader(rankFile), true, false, true);
                // Ranks start at 1, so 0 is left free to mean "not listed" in the per-field loop.
                int pos = 1;
                List<String> row;
                while((row = csvReader.nextRow()) != null) {
                    // Empty rows are skipped without using up a position; a name that repeats
                    // keeps the later, larger position.
                    if (!row.isEmpty()) {
                        ranks.put(row.get(0).trim(), pos++);
                    }
                }
                csvReader.close();
            } catch (Exception e) {
                throw new ProcessingException(rankFile, "File %s cannot be parsed!".formatted(rankFile), e);
            }
        }
        return ranks;
    }

    private static ArrayNode readFieldsFromFiles(final ObjectNode item,
                                                 final JsonNode fields,
                                                 final FileSystemOps fs,
                                                 final ProcessingContext ctx,
                                                 final Map<String, Integer> ranks,
                                                 final Path fieldsDir,
                                                 final boolean ranked) {
        // fields is either an object keyed by field name, from getFields, or a MissingNode, which
        // yields no entries and an empty array.
        final ArrayNode newFields = item.arrayNode(fields.size());
        for (Iterator<Map.Entry<String, JsonNode>> fieldsIterator = fields.fields(); fieldsIterator.hasNext(); ) {
            final Map.Entry<String, JsonNode> fieldEntry = fieldsIterator.next();
            final String name = fieldEntry.getKey();
            // Each name listed in the item must have a matching .json file; a missing or
            // unreadable file aborts the whole read with a ProcessingException.
            final Path filePath = fs.createFilePath(fieldsDir, name + ".json");

            try (final BufferedReader fieldReader = fs.reader(filePath)) {

                // A file whose content is not a JSON object fails this cast, and the error is
                // wrapped like any read failure.
                final ObjectNode field = (ObjectNode) ctx.objectReader().readTree(fieldReader);
                // copy the field level properties into the field file
                for (final Iterator<Map.Entry<String, JsonNode>> fieldsToCopy = fieldEntry.getValue().fields(); fieldsToCopy.hasNext(); ) {
                    final Map.Entry<String, JsonNode> next = fieldsToCopy.next();
                    // Properties given in the item's own fields object override those of the same
                    // name stored in the file.
                    field.set(next.getKey(), next.getValue());
                }

                if (ranked) {
                    field.put("name", name);   // make sure the field has an item field with the name which is equal to the file name
                    // update the rank
                    if (ranks != null) {
                        // A field absent from ranks.csv gets rank 0, which the writer turns back
                        // into unranked.
                        field.put("rank", ranks.getOrDefault(name, 0));
                    } else if (field.path("rank").isMissingNode()) {
                        // when ranks.csv didn't exist
                        field.put("rank", 0);
                    }
                }

                newFields.add(field);

            } catch (Exception e) {
                throw new ProcessingException(filePath, "Required file %s cannot be read!".formatted(filePath), e);
            }
        }
        return newFields;
    }
}
