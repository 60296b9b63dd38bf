/*
 * Writes Jackson ObjectNodes as CSV: the header line first, then one row per node, taking each
 * listed column's value as text. The writer is closed when writeAll ends, whether it succeeds or
 * fails.
 */
package net.galsazo.pckg.csv;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ObjectNodeCsvWriter extends CsvWriter {

    private final String headerLine;

    public ObjectNodeCsvWriter(Writer writer, String headerLine) {
        super(writer, true);
        this.headerLine = headerLine;
    }

    @Override
    public void init() throws IOException {
        // The header goes out before init marks the writer initialized; writeAll calls this
        // directly, so the later writeRow calls skip it.
        this.writeHeaderLine(headerLine);
        super.init();
    }

    public void writeAll(Iterable<ObjectNode> rows, List<String> columns) throws IOException {
        try {
            this.init();
            ArrayList<String> value = new ArrayList<>(columns.size());

            for (ObjectNode node : rows) {
                for (String column : columns) {
                    // Missing or JSON-null values become null, which is written as an empty field.
                    value.add(node.path(column).asText(null));
                }
                this.writeRow(value);
                // One list is reused for every row, so it is cleared after each write.
                value.clear();
            }
        } finally {
            this.close();
        }
    }
}
