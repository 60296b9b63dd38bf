/*
 * Reads preferences back from rootDir/Preference, where each subdirectory stands for one
 * preference type and holds .json files. All subdirectories are listed up front, and each .json
 * file is paired with the name of its directory. The files are parsed lazily in the
 * TransformingIterator, which restores preferenceType from the directory name and stamps a source
 * id with type code PREF. When the Preference directory is not readable, null is returned and
 * passed to toIterable.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import net.galsazo.pckg.BusinessKey;

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

import org.apache.commons.lang3.tuple.Pair;

public class FS_PreferenceSupplier implements BasicSupplier {
    private final Path rootDir;
    private final FileSystemOps fs;

    public FS_PreferenceSupplier(Path rootDir, FileSystemOps fs) {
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
            Path mainDir = fs.createFilePath(rootDir, "Preference");
            sourceObject = mainDir;
            if (!fs.isReadable(mainDir))
                return null;
            List<Path> directories = fs.list(mainDir);
            // Sized by the number of directories only, as a starting capacity.
            List<Pair<String, Path>> files = new ArrayList<>(directories.size());
            for (Path directory : directories) {
                // Listing errors are reported against the directory being scanned.
                sourceObject = directory;
                String directoryName = directory.getFileName().toString();
                // A trailing '/' is dropped, so "Sales/" becomes "Sales".
                if (directoryName.charAt(directoryName.length() - 1) == '/')
                    directoryName = directoryName.substring(0, directoryName.length() - 1);
                // An effectively final copy so the lambda below can capture it.
                String dirName = directoryName;
                // Each entry of the Preference directory is listed as a directory, and only names
                // ending in ".json" are kept.
                files.addAll(fs.list(directory)
                        .stream()
                        .filter(file -> file.getFileName().toString().endsWith(".json"))
                        .map(file -> Pair.of(dirName, file))
                        .collect(Collectors.toList())
                );
            }
            return new TransformingIterator<>(files.iterator(), typedFile -> {
                try (BufferedReader reader = fs.reader(typedFile.getValue())) {
                    // The cast needs a top-level JSON object. Any other root fails and is wrapped
                    // as a ProcessingException naming the file.
                    ObjectNode item = (ObjectNode) ctx.objectReader().readTree(reader);
                    // Any preferenceType stored in the file is overwritten by the value decoded
                    // from the directory name.
                    item.put("preferenceType", BusinessKey.fromFileName(typedFile.getLeft()));
                    // getKey and getLeft return the same directory name, so the source id keeps it
                    // undecoded.
                    ItemMarkers.setSourceId(item, "Preference/" + typedFile.getKey() + "/" + typedFile.getValue().getFileName(), "PREF");
                    return item;
                } catch (Exception e) {
                    throw new ProcessingException(typedFile.getValue(), null, e);
                }
            });
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
    }
}
