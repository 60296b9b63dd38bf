/*
 * Reads calculation logic items from the package directory, "CalculationLogic" with type code "F"
 * unless a subclass changes both in setup. An item directory holds logic.json. A top-level
 * directory without it is treated as a formulaNature group, whose subdirectories are read as
 * items, so both flat and grouped layouts load. When dataIterable is true and the context is not
 * shallow, each element's formulaExpression is loaded from its file under "elements", using the
 * file-name rules of FS_CalculationLogicConsumer. getDirectoryNaming reads the package without
 * expressions to map business keys to existing directory names. A "singleItemFilter" in the
 * context limits the items returned.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.TransformingIterator;
import net.galsazo.pckg.transform.TransformCalculationLogic;

public class FS_CalculationLogicSupplier implements BasicSupplier {
    private final Path rootDir;
    private final FileSystemOps fs;

    protected String packageDirectoryName;
    /**
     * The type code stored with each item's source id.
     */
    protected String typeCode;

    public FS_CalculationLogicSupplier(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
        setup();
    }

    protected void setup() {
        packageDirectoryName = "CalculationLogic";
        typeCode = "F";
    }

    @Override
    public Iterable<ObjectNode> getData(final ProcessingContext ctx) {
        // The full read, including the element expression files.
        return BasicSupplier.toIterable(getData(ctx, true));
    }

    /**
     * With dataIterable false, element expressions are not loaded; getDirectoryNaming needs only
     * ids and business keys.
     */
    public Iterator<ObjectNode> getData(final ProcessingContext ctx, boolean dataIterable) {
        Path sourceObject = rootDir;
        try {
            final Path mainDir = fs.createFilePath(rootDir, packageDirectoryName);
            sourceObject = mainDir;

            // A missing directory returns null; getDirectoryNaming tolerates this through
            // Optional.ofNullable.
            if (!fs.isReadable(mainDir)) return null;
            // The filter is read once, before iteration starts, and is shared by every item.
            Optional<ObjectNode> singleItem = getSingleItem(ctx);

            List<Path> directories = fs.list(mainDir);
            // For each top-level directory without logic.json, collects its child directories as
            // candidate nested items.
            List<Path> formulaNatureSubdirectories = directories.stream()
                    .map(dir -> {
                        Path logicFilePath = fs.createFilePath(dir, "logic.json");
                        try {
                            return fs.isReadable(logicFilePath) ? Collections.<Path> emptyList() : fs.list(dir).stream().filter(child -> Files.isDirectory(child)).collect(Collectors.toList());
                        } catch (Exception ex) {
                            throw new ProcessingException(dir, null, ex);
                        }
                    }).flatMap(Collection::stream).collect(Collectors.toList());
            // A top-level directory with the same name as a nested item is dropped with a warning,
            // so the nested one wins. For example, "A" and "Nature1/A" keep only "Nature1/A".
            formulaNatureSubdirectories.forEach(subdir ->
                directories.removeIf(dir -> {
                    boolean isDuplicate = dir.getFileName().equals(subdir.getFileName());
                    if (isDuplicate) {
                        ctx.warn(dir, "Directory '%s' ignored, it duplicates '%s'.".formatted(dir.toAbsolutePath(), subdir.toAbsolutePath()), null);
                    }
                    return isDuplicate;
                }));

            // The group directories stay in the list. When they are iterated they have no
            // logic.json, so each produces a warning and no item.
            directories.addAll(formulaNatureSubdirectories);

            return new TransformingIterator<>(directories.iterator(), directory -> {
                Path sourcePath = directory;
                try {

                    sourcePath = fs.createFilePath(directory, "logic.json");
                    if (fs.isReadable(sourcePath)) {
                        ObjectNode formula;
                        try (BufferedReader reader = fs.reader(sourcePath)) {
                            try {
                                formula = (ObjectNode) ctx.objectReader().readTree(reader);
                                // A parse failure, a non-object root, or a filter check failure is
                                // reported as an error and skips this item; the rest of the run
                                // continues. A formula that does not match the filter also yields
                                // null.
                                if (doesNotMatchSingleItemFilter(formula, singleItem)) return null;
                            } catch (Exception ex) {
                                ctx.error(null, "Unable to read logic.json", ex);
                                return null;
                            }

                            // Only the last path segment is used, so the nested "Nature1/A" gets
                            // the id "CalculationLogic/A", matching the id the consumer assigns.
                            String id = packageDirectoryName + '/' + directory.getFileName();
                            if (id.charAt(id.length() - 1) == '/') {
                                id = id.substring(0, id.length() - 1);
                            }
                            ItemMarkers.setSourceId(formula, id, typeCode);

                            if (dataIterable && !ctx.isShallow()) {
                                final Path elementsDir = fs.createFilePath(directory, "elements");
                                // Elements skipped here keep whatever formulaExpression logic.json
                                // already holds.
                                formula.path("elements").forEach(node -> {
                                    ObjectNode elem = (ObjectNode) node;

                                    if (FS_CalculationLogicConsumer.skipIfDoesNotOverrideParent(elem)) {
                                        return;
                                    }

                                    List<String> fileNames = FS_CalculationLogicConsumer.getElementFilename(elem);
                                    if (fileNames != null) {
                                        Path filePath = fs.createFilePath(elementsDir, fileNames.get(0));
                                        // The same fallback as the consumer: the second suffix is
                                        // read only when the first file is absent and the second
                                        // exists.
                                        if (!fs.isReadable(filePath) && fileNames.size() > 1) {
                                            Path sourceObject2 = fs.createFilePath(elementsDir, fileNames.get(1));
                                            if (fs.isReadable(sourceObject2)) {
                                                filePath = sourceObject2;
                                            }
                                        }
                                        String formulaExpression;
                                        try {
                                            formulaExpression = fs.readText(filePath);
                                        } catch (MalformedInputException ex) {
                                            throw new ProcessingException(elementsDir, "Required file %s cannot be read! File content contains character which is not legal for UTF-8 charset.".formatted(filePath), null);
                                        } catch (Exception ex) {
                                            throw new ProcessingException(elementsDir, "Required file %s cannot be read!".formatted(filePath), ex);
                                        }
                                        elem.put("formulaExpression", formulaExpression);
                                    } else {
                                        // Element types with no expression file get an empty
                                        // expression.
                                        elem.put("formulaExpression", "");
                                    }
                                });
                            }

                            return formula;
                        }
                    } else {
                        // The warning is attached to the main directory, and the directory yields
                        // no item.
                        ctx.warn(mainDir, "Directory '%s' is ignored, it does not contain '%s'.".formatted(directory, "logic.json"), null);
                        return null;
                    }
                } catch (Exception ex) {
                    throw new ProcessingException(sourcePath, null, ex);
                }
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    private static boolean doesNotMatchSingleItemFilter(ObjectNode formula, Optional<ObjectNode> singleItem) {
        // With no filter every formula passes. With a filter, the formula must satisfy the
        // descriptor's itemFilter built from the filter node.
        return singleItem.isPresent() && singleItem.filter(s->TransformCalculationLogic.DESCRIPTOR.itemFilter(s).test(formula)).isEmpty();
    }

    /**
     * Reads the whole package eagerly when called. Each business key maps to its source id without
     * the first segment, so "CalculationLogic/A" becomes "A". If two directories share a business
     * key, the later one overwrites the earlier. Keys not found fall back to the file system's
     * naming strategy.
     */
    public BiFunction<BusinessKey, ObjectNode, String> getDirectoryNaming(final ProcessingContext ctx){
        Map<BusinessKey, String> directoryNaming = new HashMap<>();
        Optional.ofNullable(getData(ctx, false)).ifPresent(data ->
                data.forEachRemaining(formula -> {
                    String sourceDirectory = ProcessingMarkers.getSourceId(formula).asText();
                    directoryNaming.put(TransformCalculationLogic.businessKey(formula), sourceDirectory.substring(sourceDirectory.indexOf('/') + 1));
                }));
        return (businessKey, ignored) -> {
            String retVal = directoryNaming.get(businessKey);
            return retVal != null ? retVal : fs.namingStrategy().apply(businessKey, ignored);
        };
    }

    /**
     * True if any top-level directory's logic.json carries formulaNature. Directories without a
     * readable logic.json count as false, and a read failure throws.
     */
    public boolean isOldDirectoryStructureUsed(ProcessingContext ctx) {
        final Path mainDir = fs.createFilePath(rootDir, packageDirectoryName);

        try {
            List<Path> directories = fs.list(mainDir);
            return directories.stream().anyMatch(dir -> {
                Path logicFilePath = fs.createFilePath(dir, "logic.json");
                if (!fs.isReadable(logicFilePath)) {
                    return false;
                }

                try (BufferedReader reader = fs.reader(logicFilePath)) {
                    ObjectNode logicFileContents = (ObjectNode) ctx.objectReader().readTree(reader);
                    // A logic file directly under the main directory that carries 'formulaNature' indicates the old structure
                    return !logicFileContents.path("formulaNature").isMissingNode();
                } catch (Exception ex) {
                    throw new ProcessingException(logicFilePath, null, ex);
                }
            });
        } catch (Exception e) {
            throw new ProcessingException(mainDir, null, e);
        }
    }

    /**
     * Any value other than an ObjectNode, including an absent one, means no filter.
     */
    private static Optional<ObjectNode> getSingleItem(final ProcessingContext ctx) {
         Object item = ctx.get("singleItemFilter");
        if (item instanceof ObjectNode node) {
            return Optional.of(node);
        }
        return Optional.empty();
    }
}
