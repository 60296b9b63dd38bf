/*
 * Writes each internationalization item as one file in "Internationalization", named after its
 * localeLanguage. It overrides FS_BaseConsumer's acceptData so that only the "localeData" subtree
 * is written, not the whole item.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public class FS_InternationalizationConsumer extends FS_BaseConsumer {
    public FS_InternationalizationConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        // Tracks the path in use so an error names it.
        Path sourceObject = baseDir;
        try {
            // The directory is created on the first item and reused after that.
            if (this.baseDir == null) {
                sourceObject = rootDir;
                this.baseDir = fs.createDirectory(rootDir, getDirName());
            }

            String itemFilename = getItemFilename(obj);
            String id = getDirName() + "/" + itemFilename;

            // E.g. localeLanguage "de" gives target id "Internationalization/de.json", set before
            // writing.
            ItemMarkers.setTargetId(obj, id);
            sourceObject = fs.createFilePath(baseDir, itemFilename);

            fs.writeCanonicalJson(ctx, sourceObject, obj.path("localeData"), preserveFieldsOrder);
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // E.g. "de" gives "de.json", which FS_InternationalizationSupplier turns back into "de".
        return obj.path("localeLanguage").asText() + ".json";
    }

    @Override
    public String getDirName() {
        return "Internationalization";
    }
}
