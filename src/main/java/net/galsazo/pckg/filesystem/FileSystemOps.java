package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiFunction;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.ProcessingContext;

/**
 * Storage abstraction for package files: plain reading and writing, listing, directory creation
 * and path resolution.
 */
public interface FileSystemOps {

    /**
     * File names come only from BusinessKey.toFileName(), and the object argument is ignored.
     */
    BiFunction<BusinessKey, ObjectNode, String> DEFAULT_NAMING_STRATEGY = (b, ignored) -> b.toFileName();

    BufferedWriter writer(Path pathToWrite) throws IOException;

    /**
     * Closing the writer also closes the stream opened by writer(pathToWrite).
     */
    default void writeText(Path pathToWrite, String text) throws IOException {
        try (Writer writer = writer(pathToWrite)) {
            writer.write(text);
            writer.flush();
        }
    }

    /**
     * Writes files by overwriting existing items having same name.
     * Items without corresponding records in the file system are ignored.
     * @return true when overwritten files are allowed.
     */
    default boolean isAdditive() {
        // Non-additive by default, so implementations that do not override this report that
        // existing files are not overwritten.
        return false;
    }

    /**
     * preserveFieldsOrder names fields whose order the canonical sort keeps.
     */
    void writeCanonicalJson(ProcessingContext ctx, Path filePath, JsonNode node, String... preserveFieldsOrder) throws IOException;

    /**
     * Writes binary data (for example zipped data).
     */
    void writeBinaryData(ProcessingContext ctx, Path filePath, InputStream data) throws IOException;

    /**
     * @return true when pathToRead is readable
     */
    boolean isReadable(Path pathToRead);

    BufferedReader reader(Path pathToRead) throws IOException;

    /**
     * Reads whole file content into a string.
     */
    default String readText(Path pathToRead) throws IOException {
        // Reads the file in 8192-character chunks until reader.read returns -1.
        final StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        int bytesRead;
        try (Reader reader = reader(pathToRead)) {
            while ((bytesRead = reader.read(buffer)) != -1) {
                result.append(buffer, 0, bytesRead);
            }
        }
        return result.toString();
    }

    List<Path> list(Path directoryPath) throws IOException;

    /**
     * Creates the directory when it doesn't exist yet.
     * @param baseDirectory directory that exists. It is usually element directory.
     * @param filePath relative path from baseDirectory to the created element file
     */
    Path createDirectory(Path baseDirectory, String filePath) throws IOException;

    /**
     * Just creates the file object.
     * @param baseDirectory directory that exists. It is usually element directory.
     * @param filePath relative path from baseDirectory to the created element file
     */
    Path createFilePath(Path baseDirectory, String filePath);

    /**
     * Deletes the object
     * @param path to delete
     * @return true if successful
     */
    boolean delete(Path path) throws IOException;

    /**
     * Implementations may override this to name files differently from the default.
     */
    default BiFunction<BusinessKey, ObjectNode, String> namingStrategy() {
        return DEFAULT_NAMING_STRATEGY;
    }
}
