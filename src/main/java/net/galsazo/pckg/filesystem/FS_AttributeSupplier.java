/*
 * Gathers every .json file of one directory into a single item whose attributes object maps
 * attribute names to their definitions. getData builds one root node and tags it with the
 * directory name and source type. It then reads each listed file into that node and adds a
 * fieldName for each attribute. A readable directory yields a one-element list; otherwise the
 * result is null.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.utils.AttributeUtils;

/**
 * <pre>
 * 
 * Example file system:
 * 
 * dir:
 * AccountPriceListAttribute/
 *   nerovnakySystemAValueAttr1.json
 *   anoSystemAAttr1.json
 *   
 * each file is a JSON with attribute definition
 * 
 * attribute name is derived from filename
 * 
 * </pre>
 */
class FS_AttributeSupplier implements BasicSupplier {

    private final Path rootDir;
    protected final FileSystemOps fs;
    protected String packageDirectoryName;
    protected String sourceType;

    public FS_AttributeSupplier(Path rootDir, FileSystemOps fs, String packageDirectoryName, String sourceType) {
        this.rootDir = rootDir;
        this.fs = fs;
        this.packageDirectoryName = packageDirectoryName;
        this.sourceType = sourceType;
    }

    @Override
    public Iterable<ObjectNode> getData(ProcessingContext ctx) {
        Path sourceObject = rootDir;
        try {
            Path mainDir = fs.createFilePath(rootDir, packageDirectoryName);

            sourceObject = mainDir;
            // A missing or unreadable directory gives null, not an empty item.
            if (!fs.isReadable(mainDir)) {
                return null;
            }

            ObjectNode retVal = ctx.objectMapper().createObjectNode();
            ObjectNode fields = retVal.putObject("attributes");
            
            // The source id is the directory name alone, because the whole directory forms one
            // item.
            ItemMarkers.setSourceId(retVal, packageDirectoryName, sourceType);

            for (Path path : fs.list(mainDir)) {
                // sourceObject moves to each file so that a failure names the file being read.
                sourceObject = path;
                readAttributeFile(ctx, path, fields);
            }

            // item consists of all fields, we can return as just one object
            return ImmutableList.of(retVal);
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, null, e);
        }
        
    }

    private void readAttributeFile(ProcessingContext ctx, Path path, ObjectNode to) throws IOException {
        String fileName = path.getFileName().toString();

        // Files without the .json extension are skipped silently.
        if (fileName.endsWith(".json")) {
            String attributeName = AttributeUtils.parseAttributeNameFromFilename(fileName);

            try (BufferedReader reader = fs.reader(path)) {
                // The cast requires the root of the file to be a JSON object.
                ObjectNode attributeDef = (ObjectNode) ctx.objectReader().readTree(reader);
                attributeDef.put("fieldName", attributeName);
                
                // If two files give the same attribute name, the file listed later replaces the
                // earlier one.
                to.set(attributeName, attributeDef);
            }
        }
    }

}
