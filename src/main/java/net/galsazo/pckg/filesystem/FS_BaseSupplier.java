/*
 * Base for suppliers that read one JSON file per item from a subdirectory of the root. Subclasses
 * supply the directory name and the type code. getData lists the directory once and wraps the
 * listing in a lazy iterator. Each .json file is parsed when it is reached and tagged with its
 * relative source id and the type code.
 */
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

public abstract class FS_BaseSupplier implements BasicSupplier {

    protected final Path rootDir;
    protected final FileSystemOps fs;

    protected FS_BaseSupplier(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        return BasicSupplier.toIterable(getIterator(ctx));
    }

    private Iterator<ObjectNode> getIterator(ProcessingContext ctx) {
        Path sourceObject = rootDir;
        try {
            Path mainDir = fs.createFilePath(rootDir, getDirName());

            // A missing or unreadable directory gives a null iterator, which is passed to
            // toIterable.
            if (!fs.isReadable(mainDir)) {
                return null;
            }

            sourceObject = mainDir;
            List<Path> files = fs.list(mainDir);

            return new TransformingIterator<>(files.iterator(), file -> {
                String fileName = file.getFileName().toString();

                // Files with other extensions map to null instead of an item.
                if (fileName.endsWith(".json")) {
                    try (BufferedReader reader = fs.reader(file)) {
                        ObjectNode item = (ObjectNode) ctx.objectReader().readTree(reader);
                        ItemMarkers.setSourceId(item, getDirName() + "/" + fileName, getTypeCode());
                        return item;
                    } catch (Exception e) {
                        // Parse errors, including a root that is not an object, are reported
                        // against that single file.
                        throw new ProcessingException(file, null, e);
                    }
                }

                return null;
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }

    public abstract String getTypeCode();

    public abstract String getDirName();

}
