/*
 * Reads calculation items from the file system, one item per subdirectory of the directory named
 * by getDirName under rootDir. getData wraps a lazy iterator over the listed subdirectories. Each
 * subdirectory becomes an ObjectNode parsed from the file named by getItemFileName, tagged with a
 * source id and type code, and given a "schedules" array parsed from an optional schedules.csv.
 * Subdirectories without the item file are skipped with a warning. Subclasses supply the item file
 * name, and getDirName and getTypeCode are used to place and tag the items.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.galsazo.pckg.csv.ObjectNodeCsvReader;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

public abstract class FS_CalculationBaseSupplier extends FS_BaseSupplier {
    /**
     * Column names for schedules.csv in column order; the list size also tells the CSV reader how
     * many columns to expect.
     */
    public static final List<String> FIELDS_SCHEDULES = ImmutableList.of("startDate", "period", "interval", "name");

    protected FS_CalculationBaseSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    public abstract String getItemFileName();

    @Override
    public Iterable<ObjectNode> getData(final ProcessingContext ctx) {
        return BasicSupplier.toIterable(getIterator(ctx));
    }

    private Iterator<ObjectNode> getIterator(final ProcessingContext ctx) {
        try {
            final Path mainDir = fs.createFilePath(rootDir, getDirName());
            // A missing or unreadable main directory yields a null iterator rather than an
            // exception, and that null is handed to BasicSupplier.toIterable.
            if (!fs.isReadable(mainDir)) return null;
            List<Path> directories = fs.list(mainDir);

            return new TransformingIterator<>(directories.iterator(), directory -> {
                // sourcePath is reassigned before each file access so that the exception thrown in
                // the catch names the file being read when the failure happened.
                Path sourcePath = directory;
                try {

                    sourcePath = fs.createFilePath(directory, getItemFileName());
                    if (fs.isReadable(sourcePath)) {
                        ObjectNode item;
                        try (BufferedReader reader = fs.reader(sourcePath)) {
                            item = (ObjectNode) ctx.objectReader().readTree(reader);
                        }

                        // For example, a directory named "abc" under a getDirName of "X" gives the
                        // id "X/abc".
                        String id = getDirName() + '/' + directory.getFileName();
                        ItemMarkers.setSourceId(item, id, getTypeCode());

                        sourcePath = fs.createFilePath(directory, "schedules.csv");
                        // Without a readable schedules.csv the item still gets a "schedules"
                        // field, as an empty array.
                        List<ObjectNode> objectNodes = Collections.emptyList();
                        if (fs.isReadable(sourcePath)) {
                            objectNodes = new ObjectNodeCsvReader(fs.reader(sourcePath), FIELDS_SCHEDULES.size())
                                    .readAll(ctx.objectMapper(), FIELDS_SCHEDULES);
                        }
                        // putArray replaces any "schedules" field already present in the item
                        // file.
                        item.putArray("schedules").addAll(objectNodes);

                        return item;
                    } else {
                        ctx.warn(mainDir, "Directory '%s' is ignored, it does not contain '%s'.".formatted(directory, getItemFileName()), null);
                        return null;
                    }
                } catch (Exception ex) {
                    // Any failure, including the ObjectNode cast when the file holds a JSON array
                    // or scalar, is wrapped together with the path last accessed.
                    throw new ProcessingException(sourcePath, null, ex);
                }
            });
        } catch (IOException e) {
            // Listing the main directory can fail; the error is then reported under the concrete
            // class's simple name.
            throw new ProcessingException(getClass().getSimpleName(), null, e);
        }

    }
}
