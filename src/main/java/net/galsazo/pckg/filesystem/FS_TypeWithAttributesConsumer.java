/*
 * Base for consumers that store each type object in a directory of its own, with its attribute
 * metadata split out into one file per attribute. Subclasses provide the name of the field holding
 * the attribute array and the type descriptor whose business key names the directory. acceptData
 * creates the top folder on the first call, then removes the attribute array from the object and
 * writes the object as JSON. Each attribute element is then written to its own file in a
 * subdirectory named after that field.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public abstract class FS_TypeWithAttributesConsumer extends FS_BaseConsumer {

    protected FS_TypeWithAttributesConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        Path sourceObject = baseDir;

        try {
            if (baseDir == null) {
                sourceObject = rootDir;
                baseDir = fs.createDirectory(rootDir, getDirName());
            }

            // remove changes the caller's object: afterwards it no longer holds the attribute
            // array. An absent field gives null and no attribute files are written; a value that
            // is not an array fails the cast and is rethrown as ProcessingException.
            ArrayNode attributeMetas = (ArrayNode) obj.remove(getAttributeMetaField());
            String directoryName = getTypeDescriptor().businessKey(obj).toFileName();
            Path itemDirectory = fs.createDirectory(baseDir, directoryName);
            String itemFilename = getItemFilename(obj);
            // With directory name D, business key file name K and item file name F, the id is
            // "D/K/F".
            String id = getDirName() + '/' + directoryName + '/' + itemFilename;
            ItemMarkers.setTargetId(obj, id);

            // first write the item as json
            sourceObject = fs.createFilePath(itemDirectory, itemFilename);
            fs.writeCanonicalJson(ctx, sourceObject, obj, preserveFieldsOrder);

            // and then attributes meta in separate files
            if (attributeMetas != null && !attributeMetas.isEmpty()) {
                Path attributeMetaDirectory = fs.createDirectory(itemDirectory, getAttributeMetaField());
                for (JsonNode attributeMeta : attributeMetas) {
                    // Each file is named from the element's "fieldName" text plus ".json". An
                    // element without that field makes get return null, and the failure is
                    // rethrown as ProcessingException. Two elements with the same fieldName target
                    // the same path.
                    sourceObject = fs.createFilePath(attributeMetaDirectory, attributeMeta.get("fieldName").asText() + ".json");
                    fs.writeCanonicalJson(ctx, sourceObject, attributeMeta, preserveFieldsOrder);
                }
            }
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, /*path*/null, e);
        }
    }

    /**
     * The field name serves both as the key removed from the object and as the name of the
     * attribute subdirectory.
     */
    public abstract String getAttributeMetaField();

    /**
     * Its businessKey for the object gives the per-item directory name.
     */
    public abstract TypeDescriptor getTypeDescriptor();

}
