/*
 * Writes calculation logic items into a package directory, "CalculationLogic" unless a subclass
 * changes it in setup. Each item gets its own directory, optionally under a directory for its
 * formulaNature. Inside it, each element's formulaExpression goes to a separate file under
 * "elements", and other files there are cleaned up. The rest of the item is then written as
 * logic.json. Expressions and "__PROC" values are removed for the write and set back afterwards.
 * The directory naming function is chosen once: in additive mode it reuses the names of existing
 * directories, otherwise it uses the file system's naming strategy.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformCalculationLogic;

public class FS_CalculationLogicConsumer implements BasicConsumer {
    /**
     * Created lazily on the first item and reused for all later items.
     */
    private Path baseDir;
    protected Path rootDir;
    protected FileSystemOps fs;
    /**
     * Set by setup, which the constructor calls; an override therefore runs before any field
     * initializers of a subclass.
     */
    protected String packageDirectoryName;

    /**
     * Maps combinationType to candidate file suffixes. The first suffix is preferred, and the
     * second is used only when the first file is absent and the second exists. Types not listed
     * get no expression file.
     */
    private static final ImmutableMap<String, List<String>> ELEMENT_TYPE_TO_FILENAME_SUFFIX = ImmutableMap.<String, List<String>>builder()
            .put("FUNCTION", Collections.singletonList(".groovy"))
            .put("INFO", Collections.singletonList(".formula"))
            .put("ADD", Arrays.asList(".add", ".formula"))
            .put("SUBTRACT", Arrays.asList(".subtract", ".formula"))
            .put("BRICK", Arrays.asList(".brick", ".formula"))
            .put("PYTHON", Collections.singletonList(".py"))
            .build();

    public FS_CalculationLogicConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
        setup();
    }

    protected void setup() {
        packageDirectoryName ="CalculationLogic";
    }

    /**
     * Cached naming function, filled either by withDirectoryNaming or on the first
     * getDirectoryNaming call.
     */
    private BiFunction<BusinessKey, ObjectNode, String> _directoryNaming = null;

    /**
     * In additive mode the supplier reads the whole existing package once, so a business key
     * already on disk keeps its current directory name instead of being renamed.
     */
    private BiFunction<BusinessKey, ObjectNode, String> getDirectoryNaming(final ProcessingContext ctx) {
        if (_directoryNaming == null) {
            if (fs.isAdditive()) {
                _directoryNaming = getSupplier().getDirectoryNaming(ctx);
            } else {
                _directoryNaming = fs.namingStrategy();
            }
        }
        return _directoryNaming;
    }

    /**
     * Overridable so a subclass can return a supplier that reads its own package directory.
     */
    protected FS_CalculationLogicSupplier getSupplier() {
        return new FS_CalculationLogicSupplier(rootDir, fs);
    };

    /**
     * A function set here before the first acceptData bypasses the lookup in getDirectoryNaming;
     * setting null makes the next call resolve it again.
     */
    public FS_CalculationLogicConsumer withDirectoryNaming(BiFunction<BusinessKey, ObjectNode, String> directoryNaming) {
        _directoryNaming = directoryNaming;
        return this;
    }

    /**
     * Returns candidate file names built from the one-part business key of "elementName", one per
     * suffix. For example, an ADD element yields the key's file name plus ".add" followed by that
     * name plus ".formula". A missing combinationType throws, and an unmapped one returns null.
     */
    public static List<String> getElementFilename(ObjectNode elem) {
        String combinationType = elem.path("combinationType").textValue();
        if (combinationType == null) {
            throw new ProcessingException(elem, "Missing 'combinationType' field in calculation logic element", null);
        }

        List<String> suffixes = ELEMENT_TYPE_TO_FILENAME_SUFFIX.get(combinationType);
        if (suffixes == null) {
            // combinationType not in ELEMENT_TYPE_TO_FILENAME_SUFFIX gets no expression file
            return null;
        }

        String fileName = new BusinessKeyBuilder(1).add(elem, "elementName").build().toFileName();
        return suffixes.stream().map(suffix -> fileName + suffix).collect(Collectors.toList());
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode formula) {
        Path sourceObject = baseDir;
        try {
            if (baseDir == null) {
                sourceObject = rootDir;
                baseDir = fs.createDirectory(rootDir, packageDirectoryName);
            }

            Path parentDirectory = baseDir;
            // A missing formulaNature goes to "_default". A JSON null value is not missing, and
            // asText turns it into the directory name "null".
            if (ctx.isUseFormulaNatureDirectoryStructure()) {
                JsonNode formulaNatureNode = formula.path("formulaNature");
                String dirName = formulaNatureNode.isMissingNode() ? "_default" : formulaNatureNode.asText();
                parentDirectory = fs.createDirectory(baseDir, dirName);
            }

            Path formulaDirectory = fs.createDirectory(parentDirectory, getDirectoryNaming(ctx).apply(TransformCalculationLogic.businessKey(formula), formula));

            // The id holds only the item directory's own name, with no formulaNature level, for
            // example "CalculationLogic/<dir>".
            String id = packageDirectoryName + '/' + formulaDirectory.getFileName();
            ItemMarkers.setTargetId(formula, id);

            sourceObject = formulaDirectory;

            Path elementsDir = null;
            // The element files written for this item are passed to exclude, and cleanup at the
            // end acts on the remaining files in the directory.
            DirectoryList elementsList = new DirectoryList(fs, fs.createFilePath(formulaDirectory, "elements"));

            JsonNode elementsPath = formula.path("elements");

            Iterator<JsonNode> elements = elementsPath.elements();
            // Parallel lists indexed like the elements array. Every element adds exactly one entry
            // to each list, so the restore loop below can match entries to elements by index i.
            List<JsonNode> expressions = new ArrayList<>(elementsPath.size());
            List<JsonNode> processNodes = new ArrayList<>(elementsPath.size());
            while (elements.hasNext()) {
                ObjectNode elem = (ObjectNode) elements.next();

                // The elements directory is created only when the item has at least one element.
                // With none, elementsDir stays null when cleanup runs.
                if (elementsDir == null) {
                    elementsDir = fs.createDirectory(formulaDirectory, "elements");
                }

                // An inherited element that does not override its parent gets no file, and its
                // formulaExpression stays in logic.json. The placeholders mean nothing is set back
                // for it afterwards.
                if (skipIfDoesNotOverrideParent(elem)) {
                    elem.remove("__PROC");
                    // Keep indexes aligned with the elements array
                    expressions.add(MissingNode.getInstance());
                    processNodes.add(null);
                    continue;
                }

                List<String> fileNames = getElementFilename(elem);
                if (fileNames != null) {
                    sourceObject = fs.createFilePath(elementsDir, fileNames.get(0));
                    // Example: for an ADD element where the ".add" file is absent but the
                    // ".formula" file exists, the expression is written to the ".formula" file.
                    if (!fs.isReadable(sourceObject) && fileNames.size() > 1) {
                        Path sourceObject2 = fs.createFilePath(elementsDir, fileNames.get(1));
                        if (fs.isReadable(sourceObject2)) {
                            sourceObject = sourceObject2;
                        }
                    }
                    elementsList.exclude(sourceObject);

                    JsonNode expressionNode = elem.path("formulaExpression");
                    // A missing expression is written as an empty file.
                    String expressionText = expressionNode.asText("");
                    fs.writeText(sourceObject, expressionText);

                    expressions.add(expressionNode);
                } else {
                    // Expressions of types without a file are removed below all the same, so they
                    // appear neither in a file nor in logic.json; they are kept here only to be
                    // restored.
                    expressions.add(elem.path("formulaExpression"));
                }

                elem.remove("formulaExpression");
                processNodes.add(elem.remove("__PROC"));
            }

            sourceObject = elementsDir;
            // Remove all files which not occur for this function
            elementsList.cleanup();

            sourceObject = fs.createFilePath(formulaDirectory, "logic.json");
            fs.writeCanonicalJson(ctx, sourceObject, formula);

            // Set back formula expressions and process info
            for(int i = 0; i < expressions.size(); ++i) {
                ObjectNode jsonNode = (ObjectNode) elementsPath.get(i);
                JsonNode value = expressions.get(i);
                if (!value.isMissingNode()) {
                    jsonNode.set("formulaExpression", value);
                }

                value = processNodes.get(i);
                if(value != null) {
                    jsonNode.set("__PROC", value);
                }
            }
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    /**
     * True for an element with a scalar parentElementId whose "overridden" is not true. asBoolean
     * returns false when the field is missing, so an element with a parent and no flag is skipped.
     */
    public static boolean skipIfDoesNotOverrideParent(ObjectNode elem) {
        return elem.path("parentElementId").isValueNode() && Boolean.FALSE.equals(elem.path("overridden").asBoolean());
    }

}
