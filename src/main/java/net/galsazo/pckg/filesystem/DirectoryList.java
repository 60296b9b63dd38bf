package net.galsazo.pckg.filesystem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOCase;

/**
 * Snapshot of a directory's files, taken once. Callers exclude every file they rewrite, and
 * cleanup deletes whatever is still listed.
 */
public class DirectoryList {

    private static final IOCase IO_CASE = IOCase.INSENSITIVE;

    FileSystemOps fs;
    Path directory;
    List<Path> files;

    DirectoryList(FileSystemOps fs, Path directory) throws IOException {
        this.fs = fs;
        this.directory = directory;

        // Listed only here. Files created after construction are never in the list, so cleanup
        // never deletes them.
        this.files = existing(directory);
    }

    public Path getDirectory() {
        return directory;
    }

    /**
     * Empty unless the file system is additive and the directory is readable. A missing directory
     * therefore gives nothing to delete.
     */
    private List<Path> existing(Path dir) throws IOException {
        if (!fs.isAdditive()) {
            return new ArrayList<>();
        }

        if (fs.isReadable(dir)) {
            return fs.list(dir);
        }

        return new ArrayList<>();
    }

    public List<Path> getFiles() {
        return files;
    }

    /**
     * Exclude path to stay in list when deleting
     *
     * @param path path to keep
     * @return this listing
     */
    DirectoryList exclude(Path path) {
        files.remove(path);

        return this;
    }

    /**
     * Compares full path strings ignoring case and returns the first match in listing order.
     */
    Optional<Path> getCaseInsensitiveExistingPath(Path sourceObject) {
        return files.stream()
                    .filter(f -> IO_CASE.checkCompareTo(sourceObject.toString(), f.toString()) == 0)
                    .findFirst();
    }

    /**
     * Exclude path to stay in list when deleting
     *
     * @param child name of the file in the directory to keep
     * @return this listing
     */
    DirectoryList exclude(String child) {
        files.remove(fs.createFilePath(getDirectory(), child));

        return this;
    }

    /**
     * Does nothing when not additive, which matches the empty list built by existing.
     */
    public void cleanup() throws IOException {
        if (!fs.isAdditive()) {
            return;
        }

        for (Path file : getFiles()) {
            fs.delete(file);
        }
    }

}
