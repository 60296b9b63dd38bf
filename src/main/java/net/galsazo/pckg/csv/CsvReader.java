/*
 * Reads delimited text record by record. On the first call to getHeaders or nextRow it consumes an
 * optional "sep=" line, which sets the field separator, and, if requested, a header row. readLine
 * joins physical lines while quote counts stay odd, so a quoted field can span line breaks.
 * parseRow splits a record into fields, honouring double quotes and doubled-quote escapes. One
 * record is held in nextLine as look-ahead, and nextRow returns it before reading the next. With
 * reuseRowData the default createList hands back one shared list that it clears on each parse, so
 * callers must copy a row before asking for the next.
 */
package net.galsazo.pckg.csv;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class CsvReader implements Closeable {

    private BufferedReader reader;
    private final boolean autoClose;
    private final boolean hasHeader;
    private final boolean reuseRowData;
    private int prefixLinesCount = 0;
    /**
     * Counts physical lines, including continuation lines and the look-ahead record, so it runs
     * ahead of the row last returned.
     */
    private int lineNumber = 0;
    private char fieldSeparator = ',';
    private List<String> headers = null;
    private String nextLine = null;
    private List<String> buffer = null;
    private boolean initialized = false;

    public CsvReader(BufferedReader reader, boolean closeReader, boolean hasHeader, boolean reuseRowData) {
        this.reader = reader;
        this.autoClose = closeReader;
        this.hasHeader = hasHeader;
        this.reuseRowData = reuseRowData;
    }

    protected void init() throws IOException {
        this.nextLine = readLine();

        if (this.nextLine != null) {
            if (this.nextLine.startsWith("sep=")) {
                // The line must be exactly "sep=" plus one character; for example "sep=;" selects
                // ';'.
                if (this.nextLine.length() != 5) {
                    throw new IllegalArgumentException("The sep specifier line must have 5 character, but '" + this.nextLine + "'");
                }
                this.fieldSeparator = this.nextLine.charAt(4);
                this.prefixLinesCount++;
                this.nextLine = readLine();
            }

            if (this.hasHeader && this.nextLine != null) {
                this.prefixLinesCount++;
                // The list is copied because, with reuseRowData, this first parsed list becomes
                // the shared buffer and the next row would clear it.
                this.headers = new ArrayList<>(parseRow(nextLine));

                this.nextLine = readLine();
            }
        }

        this.initialized = true;
    }

    public int getPrefixLinesCount() {
        return this.prefixLinesCount;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public List<String> getHeaders() throws IOException {
        if (!initialized) {
            init();
        }
        return this.headers;
    }

    public List<String> nextRow() throws IOException {
        if (!initialized) {
            init();
        }

        // Null once input is exhausted or the reader has been closed.
        if (this.nextLine == null) {
            return null;
        } else {
            List<String> retVal = parseRow(nextLine);
            this.nextLine = readLine();
            return retVal;
        }
    }

    protected List<String> createList() {
        if (this.reuseRowData && this.buffer != null) {
            this.buffer.clear();
            return this.buffer;
        }
        // Capacity is sized to the header count when headers exist, and to 50 otherwise.
        return new ArrayList<>(headers != null ? headers.size() : 50);
    }

    /**
     * Example: a,"b,""c""",d gives [a, b,"c", d]. The quoted comma is kept, and each doubled quote
     * leaves a single quote in the field.
     */
    private List<String> parseRow(String line) {
        List<String> values = createList();

        int startIndex = 0;
        boolean textQualifier = false;
        boolean readingValue = true;
        StringBuilder prependedValue = new StringBuilder();

        Consumer<String> addValue = s -> {
            if (prependedValue.length() == 0) {
                values.add(s);
            } else {
                values.add(prependedValue.append(s).toString());
                prependedValue.setLength(0);
            }
        };

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == this.fieldSeparator) {
                if (!textQualifier) {
                    if (readingValue) {
                        addValue.accept(line.substring(startIndex, i));

                    } else {
                        readingValue = true;
                    }
                    startIndex = i + 1;
                }
            } else if (readingValue) {
                // A quote opens a quoted field only as the field's first character. Elsewhere in
                // an unquoted field it is kept as literal text.
                if (c == '"') {
                    if (i == startIndex && !textQualifier) {
                        textQualifier = true;
                        startIndex++;
                    } else if (textQualifier) {
                        // On a doubled quote, the text before the first quote is stashed in
                        // prependedValue and scanning resumes at the second quote, so one quote
                        // survives.
                        if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                            prependedValue.append(line, startIndex, i);
                            startIndex = i + 1;
                            i++;
                        } else {
                            // The closing quote ends the field. readingValue=false makes the next
                            // separator just resume reading, instead of adding an empty field.
                            addValue.accept(line.substring(startIndex, i));
                            textQualifier = false;
                            readingValue = false;
                            startIndex = i;
                        }
                    }
                }
            } else {
                // Characters between a closing quote and the next separator are discarded.
                startIndex++;
            }
        }

        // Adds the last field, which is empty when the line ends with a separator.
        if (readingValue) {
            addValue.accept(line.substring(startIndex));
        }

        if (this.reuseRowData && this.buffer == null) {
            this.buffer = values;
        }

        return values;
    }

    private String readLine() throws IOException {
        if (this.reader != null) {
            String line = this.reader.readLine();
            if (line == null) {
                return null;
            } else {
                ++this.lineNumber;
                // An odd quote count means a quoted field continues onto the next line. For
                // example, x,"a followed by b",y becomes the single record x,"a\nb",y.
                if (this.countFieldWrappers(line) % 2 == 1) {
                    StringBuilder lines = new StringBuilder();
                    lines.append(line);

                    while ((line = this.reader.readLine()) != null) {
                        ++this.lineNumber;
                        lines.append("\n");
                        lines.append(line);

                        if (this.countFieldWrappers(line) % 2 == 1) {
                            break;
                        }
                    }

                    return lines.toString();
                } else {
                    return line;
                }
            }
        } else {
            return null;
        }
    }

    private int countFieldWrappers(String line) {
        int retVal = 0;

        for (int i = 0; i < line.length(); ++i) {
            if (line.charAt(i) == '"') {
                ++retVal;
            }
        }

        return retVal;
    }

    /**
     * Later nextRow calls return null. The underlying reader is closed only when closeReader was
     * true, and repeat calls do nothing.
     */
    @Override
    public void close() throws IOException {
        if (this.reader != null) {
            if (this.autoClose) {
                this.reader.close();
            }

            this.nextLine = null;
            this.reader = null;
        }
    }
}
