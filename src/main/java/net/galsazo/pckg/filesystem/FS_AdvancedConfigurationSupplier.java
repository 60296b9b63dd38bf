/*
 * Turns each supported file in the AdvancedConfiguration directory into an item with key, value
 * and type fields. The directory is listed once, and a lazy iterator reads and converts each file
 * only when it is reached. Its transform returns null for unsupported extensions. A .json file
 * gets type JSON and every other supported file gets TEXT, so html, txt and js content is carried
 * as text. Read failures become a ProcessingException that names the file, with a separate message
 * for content that is not valid UTF-8.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.MalformedInputException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

/**
 *  TYPE
 *  "CONFIG_ADVCFG"
 *  
 *  FILE SYSTEM
 *  dir: AdvancedConfiguration
 *   <keyName>.<json|txt|html|js>
 *
 */
public class FS_AdvancedConfigurationSupplier implements BasicSupplier {

    private final Path rootDir;
    private final FileSystemOps fs;

    public FS_AdvancedConfigurationSupplier(Path rootDir, FileSystemOps fs) {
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
            Path mainDir = fs.createFilePath(rootDir, "AdvancedConfiguration");
            // A missing or unreadable directory gives a null iterator, which is passed on to
            // BasicSupplier.toIterable.
            if (!fs.isReadable(mainDir)) {
                return null;
            }

            // From here on, failures while listing are reported against the directory instead of
            // the root.
            sourceObject = mainDir;
            List<Path> files = fs.list(mainDir);

            return new TransformingIterator<>(files.iterator(), file -> {
                 String fileName = file.getFileName().toString();
                 if (isFileSupported(fileName)) {
                     try {
                         // The key is the name without its last extension, so a.b.json gives a.b.
                         // isFileSupported ensures the name contains a dot.
                         String key = fileName.substring(0, fileName.lastIndexOf('.'));
                         String value = fs.readText(file);

                         ObjectNode item = ctx.objectMapper().createObjectNode();
                         item.put("key", BusinessKey.fromFileName(key));
                         item.put("value", value);
                         // Only .json maps to JSON. The .js, .html and .txt files all become TEXT.
                         if(fileName.endsWith(".json")) {
                            item.put("type", "JSON");
                         }
                         else {
                            item.put("type", "TEXT");
                         }

                         // The source id is the path relative to the root, extension included,
                         // with type code CONFIG_ADVCFG.
                         ItemMarkers.setSourceId(item, "AdvancedConfiguration/" + fileName, "CONFIG_ADVCFG");
                         return item;
                     } catch (MalformedInputException ex) {
                         throw new ProcessingException(file,
                                 "Required file %s cannot be read! File content contains character which is not legal for UTF-8 charset.".formatted(file), null);
                     } catch (Exception ex) {
                         throw new ProcessingException(file,
                                 "Required file %s cannot be read!".formatted(file), ex);                         
                     }
                 }
                 // Files with unsupported extensions produce null from the transform instead of an
                 // item.
                 return null;
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    /**
     * The extension match is case-sensitive, so CONFIG.JSON is not supported.
     */
    private static boolean isFileSupported(String fileName) {
        return (fileName.endsWith(".html") ||
                fileName.endsWith(".txt") ||
                fileName.endsWith(".json") ||
                fileName.endsWith(".js"));
    }
}
