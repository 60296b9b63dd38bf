/*
 * Reads simulation items back from the "SimulationPA" folder under the root, one item per
 * subdirectory. getIterator lists the subdirectories once and wraps them in a
 * TransformingIterator. For each directory, its function parses simulation.json, stamps a source
 * id, and lets FieldsExtractor merge in the ranked fields, rollups and scenarios stored in
 * separate files. A directory without a readable simulation.json yields a warning and null instead
 * of an item. Failures are rethrown as ProcessingException naming the path in hand.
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

public class FS_SimulationPASupplier implements BasicSupplier {

    private final Path rootDir;
    private final FileSystemOps fs;

    public FS_SimulationPASupplier(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
            return BasicSupplier.toIterable(getIterator(ctx));
    }

    /**
     * Returns null when the "SimulationPA" folder is not readable, for example when the package
     * has none; getData hands that result straight to toIterable.
     */
    public Iterator<ObjectNode> getIterator(ProcessingContext ctx) {
        Path sourceObject = rootDir;
        try {
            Path mainDir = fs.createFilePath(rootDir, "SimulationPA");
            sourceObject = mainDir;

            if (!fs.isReadable(mainDir)) {
                return null;
            }
            // Every entry of this listing is treated as an item directory; ones that lack
            // simulation.json are only warned about below.
            List<Path> directories = fs.list(mainDir);

            return new TransformingIterator<>(directories.iterator(), directory -> {

                // sourcePath starts as the directory and becomes the json file once built, so an
                // error names whichever path was being handled.
                Path sourcePath = directory;
                try {
                    sourcePath = fs.createFilePath(directory, "simulation.json");
                    if (fs.isReadable(sourcePath)) {
                        ObjectNode item;
                        try (BufferedReader reader = fs.reader(sourcePath)) {
                            // The cast expects a JSON object at the top level; any other JSON
                            // value fails with ClassCastException, which the catch below wraps.
                            item = (ObjectNode) ctx.objectReader().readTree(reader);
                        }

                        String id = "SimulationPA/" + directory.getFileName();
                        // A trailing '/' on the directory name is dropped, so "SimulationPA/abc/"
                        // becomes "SimulationPA/abc", the same form the consumer assigns.
                        if (id.charAt(id.length() - 1) == '/') {
                            id = id.substring(0, id.length() - 1);
                        }
                        ItemMarkers.setSourceId(item, id, "DMSIM");


                        // The ranked fields are read first, then rollups, then scenarios, each
                        // merged into the item parsed above from the same directory.
                        FieldsExtractor.readRankedFieldsFromFiles( item, fs, directory, ctx);
                        FieldsExtractor.readFieldsFromFiles("rollups",  item, fs, directory, ctx, false);
                        FieldsExtractor.readFieldsFromFiles("scenarios", item, fs, directory, ctx, false);

                        return item;
                    } else {
                        // found Simulation PA directory but not the simulation.json inside, so I will report an issue and continue to next ...
                        ctx.warn(mainDir, ("Directory '%s' is ignored, it does not contain '%s'.").formatted(directory, "simulation.json"), /*path*/null);
                        // The warning is filed against mainDir, while its message names the
                        // skipped subdirectory.
                        return null;
                    }
                } catch (Exception e) {
                    throw new ProcessingException(sourcePath, /*path*/null, e);
                }
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, /*path*/null, e);
        }
    }

}
