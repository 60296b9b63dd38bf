/*
 * Lazily reads back what FS_InternationalizationConsumer writes. Each .json file in
 * "Internationalization" becomes a new object holding localeLanguage, taken from the file name,
 * and localeData, holding the file's top-level array. Each object is marked with a source id and
 * type code "I18N". Other files yield null from the transform, and a failure on a file is wrapped
 * with that file's path.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.Iterator;

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

public class FS_InternationalizationSupplier extends FS_BaseSupplier {
    public FS_InternationalizationSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        return BasicSupplier.toIterable(getIterator(ctx));
    }

    private Iterator<ObjectNode> getIterator(ProcessingContext ctx) {
        Path sourceObject = rootDir;
        try {
            var mainDir = fs.createFilePath(rootDir, getDirName());
            // An unreadable directory gives null rather than an empty iterator.
            if (!fs.isReadable(mainDir)) {
                return null;
            }
            // Set only after the check, so a failure in createFilePath or isReadable reports
            // rootDir.
            sourceObject = mainDir;
            var files = fs.list(mainDir);
            return new TransformingIterator<>(files.iterator(), file -> {
                var fileName = file.getFileName().toString();
                if (!fileName.endsWith(".json")) {
                    return null;
                }
                try {
                    try (var reader = fs.reader(file)) {
                        var node = ctx.objectMapper().createObjectNode();
                        // The file must hold a JSON array at the top level; anything else fails
                        // the cast and is wrapped below.
                        var item = (ArrayNode) ctx.objectReader().readTree(reader);
                        // replace removes every ".json" occurrence, e.g. "de.json" becomes "de".
                        node.put("localeLanguage", fileName.replace(".json", ""));
                        node.set("localeData", item);
                        // E.g. source id "Internationalization/de.json", keeping the extension,
                        // unlike localeLanguage.
                        ItemMarkers.setSourceId(node, getDirName() + "/" + fileName, getTypeCode());
                        return node;
                    }
                } catch (Exception fileException) {
                    throw new ProcessingException(file, null, fileException);
                }
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    @Override
    public String getTypeCode() {
        return "I18N";
    }

    @Override
    public String getDirName() {
        return "Internationalization";
    }
}
