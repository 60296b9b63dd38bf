package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.element.SortJson;

@SuppressWarnings("unused")
public class FileSystemOpsBase implements FileSystemOps {

    /**
     * Shared instance that includes dot files and overwrites existing files.
     */
    public static final FileSystemOpsBase DEFAULT = new FileSystemOpsBase();

    private final boolean includeDotFiles;
    private final boolean additive;

    public FileSystemOpsBase() {
        this(true, true);
    }

    public FileSystemOpsBase(final boolean includeDotFiles) {
        this(includeDotFiles, true);
    }

    public FileSystemOpsBase(final boolean includeDotFiles,
                             final boolean additive) {
        this.includeDotFiles = includeDotFiles;
        this.additive = additive;
    }

    @Override
    public BufferedWriter writer(final Path pathToWrite) throws IOException {
        // Additive mode truncates an existing file. Otherwise CREATE_NEW throws
        // FileAlreadyExistsException when the file already exists.
        if (additive) {
            return Files.newBufferedWriter(pathToWrite, StandardCharsets.UTF_8, StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } else {
            return Files.newBufferedWriter(pathToWrite, StandardCharsets.UTF_8, StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE_NEW);
        }
    }

    @Override
    public boolean isAdditive() {
        return additive;
    }

    @Override
    public boolean isReadable(final Path pathToRead) {
        return Files.isReadable(pathToRead);
    }

    @Override
    public BufferedReader reader(final Path pathToRead) throws IOException {
        // Text is always read and written as UTF-8, and malformed input fails the read.
        return Files.newBufferedReader(pathToRead, StandardCharsets.UTF_8);
    }

    /**
     * List files and directories in given directory.
     * Sorting is performed inside this function. However it should be beneficial to use FileSystem that is sorted.
     */

    @Override
    public List<Path> list(final Path directoryPath) throws IOException {
        // A missing path or a plain file gives an empty list instead of an error.
        if (!Files.isDirectory(directoryPath)) {
            return Collections.emptyList();
        }
        try (Stream<Path> s = Files.list(directoryPath)) {
            if (includeDotFiles) {
                // Sorted by Path natural order, so callers see a stable order whatever the
                // directory stream returns.
                return s.sorted().collect(Collectors.toList());
            } else {
                // Dot files are recognised by the file name only, so a dot in a parent directory
                // name does not matter.
                return s.filter(p -> !p.getFileName().toString().startsWith("."))
                        .sorted().collect(Collectors.toList());
            }
        }
    }

    @Override
    public Path createDirectory(Path baseDirectory, String filePath) throws IOException {
        final Path targetPath = createFilePath(baseDirectory, filePath);
        // Only one level is created, so the parent must exist. An existing directory is returned
        // as is.
        if (!Files.isDirectory(targetPath)) {
            return Files.createDirectory(targetPath);
        } else {
            return targetPath;
        }
    }

    /**
     * Just creates the file object.
     * @param baseDirectory directory that exists. It is usually element directory.
     * @param fileName relative path from baseDirectory to the created element file
     */
    @Override
    public Path createFilePath(Path baseDirectory, String fileName) {
        // The base must be an existing directory, although the returned path itself may not exist.
        if (!Files.isDirectory(baseDirectory)) {
            throw new IllegalStateException("%s is not a directory".formatted(baseDirectory));
        }
        final Path resolved = baseDirectory.resolve(fileName);
        final Path normalizedBase = baseDirectory.toAbsolutePath().normalize();
        // Rejects names that resolve outside the base, such as "../x.json" or an absolute path.
        // "a/../b.json" is allowed. The check is lexical and does not follow links.
        if (!resolved.toAbsolutePath().normalize().startsWith(normalizedBase)) {
            throw new IllegalArgumentException("%s is not located in %s".formatted(fileName, baseDirectory));
        }
        return resolved;
    }

    /**
     * The JSON elements are sorted recursively and stored to the writer.
     * When additive, an existing file having the same name is overwritten.
     */
    @Override
    public void writeCanonicalJson(ProcessingContext ctx, final Path pathToWrite, final JsonNode node, final String... preserveFieldsOrder)
            throws IOException {
        try (Writer writer = writer(pathToWrite))
        {
            // processing marks are not written to the file system
            final JsonNode process;
            if (node.isObject()) {
                // Removing __PROC changes the caller's node, and the field is put back after
                // the write, even when the write fails.
                process = ((ObjectNode) node).remove("__PROC");
            } else {
                process = null;
            }
            try {
                ctx.objectWriter().writeValue(writer, SortJson.sorted(node, ctx.objectMapper().getNodeFactory(), preserveFieldsOrder));
            } finally {
                // add process field back
                if (process != null) {
                    ((ObjectNode) node).set("__PROC", process);
                }
            }
        }
    }

    @Override
    public void writeBinaryData(ProcessingContext ctx, final Path pathToWrite, final InputStream data) throws IOException {
        if (additive) {
            // Without additive mode, Files.copy throws FileAlreadyExistsException when the target
            // exists.
            Files.copy(data, pathToWrite, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(data, pathToWrite);
        }
    }

    @Override
    public boolean delete(final Path path) throws IOException {
        // Returns false when nothing exists at the path. A non-empty directory throws
        // DirectoryNotEmptyException.
        return Files.deleteIfExists(path);
    }
}
