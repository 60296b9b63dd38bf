/*
 * Writes calculation flow items as canonical JSON files under a "CalculationFlow" directory, which
 * is created on the first item that is actually written. Each file is named from the item's
 * business key. The "draft" and "uniqueName" fields are removed for the write and set back
 * afterwards, so the caller's item keeps them.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformCalculationFlow;

public class FS_CalculationFlowConsumer implements BasicConsumer {
    private final Path rootDir;
    /**
     * Stays null until the first written item creates the directory; it is reused for every later
     * item.
     */
    private Path baseDir;
    private final FileSystemOps fs;

    public FS_CalculationFlowConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    static String getItemFilename(ObjectNode item) {
        return TransformCalculationFlow.businessKey(item).toFileName() + ".json";
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        Path sourceObject = baseDir;
        try {
            JsonNode configuration = item.path("configuration");
            // Items without configuration that are not drafts are not written to package files.
            if ((configuration.isNull() || configuration.isMissingNode()) && !item.path("draft").asBoolean(true)) {
                return;
            }

            if (baseDir == null) {
                sourceObject = rootDir;
                baseDir = fs.createDirectory(rootDir, "CalculationFlow");
            }

            String itemFilename = getItemFilename(item);
            String id = "CalculationFlow/" + itemFilename;
            ItemMarkers.setTargetId(item, id);

            sourceObject = fs.createFilePath(baseDir, itemFilename);

            // These fields are left out of the file; the supplier rebuilds them from the file name
            // when reading.
            JsonNode draft = item.remove("draft");
            JsonNode uniqueName = item.remove("uniqueName");

            fs.writeCanonicalJson(ctx, sourceObject, item);

            if (draft != null) {
                item.set("draft", draft);
            }
            if (uniqueName != null) {
                item.set("uniqueName", uniqueName);
            }
        } catch (Exception e) {
            // sourceObject names rootDir while the directory is being created and the target file
            // afterwards, so the error points at the path that failed.
            throw new ProcessingException(sourceObject, null, e);
        }
    }
}
