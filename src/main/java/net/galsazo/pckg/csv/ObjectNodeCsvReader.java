/*
 * Turns CSV with a required header row into Jackson ObjectNodes, one per row, keyed by the given
 * column names or by the header. The reader is always closed on completion, and rows are padded
 * with nulls to rowSize when rowSize is positive. Each built node passes through an optional
 * transformation before it is collected.
 */
package net.galsazo.pckg.csv;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class ObjectNodeCsvReader extends CsvReader {

    private int rowSize;
    private Function<ObjectNode, ObjectNode> rowTransformation = Function.identity();

    public ObjectNodeCsvReader(BufferedReader reader, int rowSize) {
        super(reader, true, true, true);
        this.rowSize = rowSize;
    }

    public ObjectNodeCsvReader withTransformation(Function<ObjectNode, ObjectNode> rowTransformation) {
        this.rowTransformation = rowTransformation;
        return this;
    }

    @Override
    protected List<String> createList() {
        // A non-negative rowSize gives each row a fresh list, so only a negative rowSize falls
        // back to the parent's shared buffer.
        if (rowSize < 0) {
            return super.createList();
        } else {
            return new ArrayList<>(rowSize);
        }
    }

    @Override
    protected void init() throws IOException {
        super.init();
        // getHeaders does not re-enter init, because super.init has already marked the reader
        // initialized; empty input, or input with only a sep line, fails here.
        var headers = getHeaders();
        if (headers == null) {
            throw new IOException("No header line found!");
        }
    }

    @Override
    public List<String> nextRow() throws IOException {
        var retVal = super.nextRow();
        if (retVal != null) {
            // Example: with rowSize 4, [a, b] becomes [a, b, null, null]; longer rows are left as
            // they are.
            if (rowSize > 0 && retVal.size() != rowSize) {
                for (int i = retVal.size(); i < rowSize; ++i) {
                    retVal.add(null);
                }
            }
        } else {
            // Running out of rows closes the reader, and the underlying reader with it.
            this.close();
        }

        return retVal;
    }

    public List<ObjectNode> readAll(ObjectMapper mapper, List<String> columnNames) throws IOException {

        try {
            if (columnNames == null) {
                columnNames = getHeaders();
                this.rowSize = 0; // rows are no longer padded to a fixed size
            }

            List<ObjectNode> retVal = new ArrayList<>();
            List<String> row;

            while ((row = this.nextRow()) != null) {
                ObjectNode node = mapper.createObjectNode();

                // Extra fields or names beyond the shorter of the two lists are ignored. Empty
                // strings are left out, while padded nulls are stored as JSON null.
                for (int i = 0; i < columnNames.size() && i < row.size(); ++i) {
                    String val = row.get(i);
                    if (!"".equals(val)) {
                        node.put(columnNames.get(i), val);
                    }
                }

                retVal.add(rowTransformation.apply(node));
            }

            return retVal;
        } finally {
            // Closes even if parsing or the transformation throws.
            this.close();
        }
    }
}
