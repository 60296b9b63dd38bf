/*
 * Writes each preference item as canonical JSON to rootDir/Preference/<encoded type>/<name
 * key>.json, creating the type directory for every item it handles. The preferenceType field is
 * taken out before writing, since the directory already carries it, and put back after a
 * successful write. The Preference directory is created on the first call and cached in baseDir.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.utils.FileUtils;

public class FS_PreferenceConsumer implements BasicConsumer {
    private final Path rootDir;
    private Path baseDir;
    private final FileSystemOps fs;

    public FS_PreferenceConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        Path sourceObject = baseDir;
        try {
            if (baseDir == null) {
                sourceObject = rootDir;
                // Created once and then reused for every later item.
                baseDir = fs.createDirectory(rootDir, "Preference");
            }
            String preferenceType = item.path("preferenceType").asText();
            String preferenceName = item.path("preferenceName").asText();

            // The type becomes a directory name through FileUtils.encodeCharacters.
            String directoryName = FileUtils.encodeCharacters(preferenceType);
            Path typeDir = fs.createDirectory(baseDir, directoryName);
            sourceObject = typeDir;

            // The file name is a one-part business key holding only the preference name.
            String fileName = new BusinessKeyBuilder(1).add("name", preferenceName).build().toFileName() + ".json";
            ItemMarkers.setTargetId(item, "Preference/" + directoryName + "/" + fileName);

            // The type is removed so the written JSON holds it only as the directory.
            item.remove("preferenceType");

            sourceObject = fs.createFilePath(typeDir, fileName);
            fs.writeCanonicalJson(ctx, sourceObject, item);

            // Re-adding the field puts it back after the other fields, not at its old position.
            item.put("preferenceType", preferenceType);
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }
}
