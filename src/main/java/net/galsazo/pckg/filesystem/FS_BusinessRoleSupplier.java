package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

/**
 * FILE SYSTEM
 * dir: Security/
 *   BusinessRole/
 *     t5uzhz.json
 *
 */
public class FS_BusinessRoleSupplier implements BasicSupplier {

    private final Path rootDir;
    private final FileSystemOps fs;

    public FS_BusinessRoleSupplier(Path rootDir, FileSystemOps fs) {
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

            // Each level is checked on its own. sourceObject advances so that errors name the
            // deepest path reached.
            if (!fs.isReadable(mainDir)) {
                return null;
            }

            sourceObject = mainDir;
            Path subDir = fs.createFilePath(mainDir, "BusinessRole");
            if (!fs.isReadable(subDir)) {
                return null;
            }

            sourceObject = subDir;
            List<Path> files = fs.list(subDir);

            return new TransformingIterator<>(files.iterator(), file -> {
                String fileName = file.getFileName().toString();

                // Files without the .json extension map to null.
                if (fileName.endsWith(".json")) {
                    try (BufferedReader reader = fs.reader(file)) {
                        ObjectNode item = (ObjectNode) ctx.objectReader().readTree(reader);
                        // The id leaves out the BusinessRole level, matching the target id the
                        // business role consumer records.
                        ItemMarkers.setSourceId(item, "Security/" + fileName, "BR");
                        return item;
                    } catch (Exception e) {
                        // try-with-resources closes the reader before the failure is wrapped with
                        // the file path.
                        throw new ProcessingException(file, null, e);
                    }
                }

                return null;
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }

    }

}
