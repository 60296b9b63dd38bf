/*
 * Writes rows of strings as comma-separated lines ending in "\n". A field is wrapped in quotes
 * only when it contains a quote, comma or newline, and quotes inside it are doubled. init runs
 * before the first row; subclasses override it to write a header through writeHeaderLine, which
 * first adds a "sep=," line when withWriteFieldSeparator(true) was set. Null fields write nothing,
 * so they read back as empty strings.
 */
package net.galsazo.pckg.csv;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

public class CsvWriter implements Closeable {

    static final char FIELD_SEPARATOR_CHAR = ',';
    static final char FIELD_WRAPPER_CHAR = '"';
    static final String ROW_SEPARATOR = "\n";

    private static final String FIELD_WRAPPER = String.valueOf('"');
    private static final String FIELD_WRAPPER_REPLACEMENT = FIELD_WRAPPER + FIELD_WRAPPER;

    private Writer writer;
    private final boolean autoClose;
    private boolean inited = false;
    private boolean writeSeparator = false;

    public CsvWriter(Writer writer, boolean closeWriter) {
        this.writer = writer;
        this.autoClose = closeWriter;
    }

    public CsvWriter withWriteFieldSeparator(boolean writeSeparator) {
        this.writeSeparator = writeSeparator;
        return this;
    }

    protected void init() throws IOException {
        this.inited = true;
    }

    /**
     * A null headerLine writes nothing, not even the sep line; an empty one writes only the sep
     * line, when that is enabled.
     */
    protected void writeHeaderLine(String headerLine) throws IOException {
        if (headerLine != null) {
            if (this.writeSeparator) {
                this.writer.append("sep=").append(FIELD_SEPARATOR_CHAR).append(ROW_SEPARATOR);
            }

            if (!headerLine.isEmpty()) {
                this.writer.append(headerLine).append(ROW_SEPARATOR);
            }
        }
    }

    /**
     * A comma goes before every field but the first, so a zero-length row still ends its line.
     */
    public void writeRow(String... row) throws IOException {
        if (!this.inited) {
            init();
        }

        for(int i = 0; i < row.length; ++i) {
            String item = row[i];
            if (i > 0) {
                this.writer.append(FIELD_SEPARATOR_CHAR);
            }
            appendField(item);
        }

        this.writer.append(ROW_SEPARATOR);
    }

    public void writeRow(Iterable<String> row) throws IOException {
        if (!this.inited) {
            init();
        }

        boolean first = true;

        for(String item : row) {
            if (first) {
                first = false;
            } else {
                this.writer.append(FIELD_SEPARATOR_CHAR);
            }
            appendField(item);
        }

        this.writer.append(ROW_SEPARATOR);
    }

    private void appendField(String value) throws IOException {
        if (value != null) {
            // Example: say "hi" is written as "say ""hi""", while plain text is written as it is.
            if (value.indexOf(FIELD_WRAPPER_CHAR) < 0 && !value.contains(ROW_SEPARATOR) && value.indexOf(FIELD_SEPARATOR_CHAR) < 0) {
                this.writer.append(value);
            } else {
                this.writer.append(FIELD_WRAPPER_CHAR);
                this.writer.append(value.replace(FIELD_WRAPPER, FIELD_WRAPPER_REPLACEMENT));
                this.writer.append(FIELD_WRAPPER_CHAR);
            }
        }
    }

    /**
     * Only the first call acts. The underlying writer is closed only when closeWriter was true,
     * and later writes fail on the null writer.
     */
    @Override
    public void close() throws IOException {
        if (this.writer != null) {
            if (this.autoClose) {
                this.writer.close();
            }

            this.writer = null;
        }
    }
}
