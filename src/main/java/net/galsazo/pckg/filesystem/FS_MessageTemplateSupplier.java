/*
 * Reads message templates back from rootDir/MessageTemplate and builds one JSON item per .html,
 * .txt or .json file. Each item takes the file name stem as its business key and the whole file
 * text as its value. The directory is listed eagerly, but each file is read lazily inside the
 * TransformingIterator, so read errors surface during iteration rather than here. When the
 * directory is not readable, getIterator returns null and getData hands that null to toIterable.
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

public class FS_MessageTemplateSupplier implements BasicSupplier {
    private final Path rootDir;
    private final FileSystemOps fs;

    public FS_MessageTemplateSupplier(Path rootDir, FileSystemOps fs) {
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
            Path mainDir = fs.createFilePath(rootDir, "MessageTemplate");
            // Gives null rather than an empty iterator.
            if (!fs.isReadable(mainDir))
                return null;
            // From here on, errors are reported against the directory instead of rootDir.
            sourceObject = mainDir;
            List<Path> files = fs.list(mainDir);
            return new TransformingIterator<>(files.iterator(), file -> {
                String fileName = file.getFileName().toString();
                if (fileName.endsWith(".html") || fileName.endsWith(".txt") || fileName.endsWith(".json")) {
                    try {
                        // Only the last extension is stripped, so "welcome.mail.html" gives the
                        // key "welcome.mail".
                        String key = fileName.substring(0, fileName.lastIndexOf('.'));
                        String value = fs.readText(file);
                        ObjectNode item = ctx.objectMapper().createObjectNode();
                        item.put("key", BusinessKey.fromFileName(key));
                        item.put("value", value);
                        // The source id is "MessageTemplate/" plus the full file name, with type
                        // code CONFIG_MSGTMPL.
                        ItemMarkers.setSourceId(item, "MessageTemplate/" + fileName, "CONFIG_MSGTMPL");
                        return item;
                    } catch (MalformedInputException e) {
                        // A UTF-8 decoding failure is reported with its own message, and its cause
                        // is not attached.
                        throw new ProcessingException(file, "Required file %s cannot be read! File content contains character which is not legal for UTF-8 charset.".formatted(file), null);
                    } catch (Exception e) {
                        throw new ProcessingException(file, "Required file %s cannot be read!".formatted(file), e);
                    }
                }
                // Files with any other extension map to null.
                return null;
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }
}
