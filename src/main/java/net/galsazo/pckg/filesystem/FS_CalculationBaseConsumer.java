/*
 * Stores each calculation item in its own subdirectory. The schedules field goes to schedules.csv
 * through the data load consumer's writer, and the rest of the item goes to a canonical JSON file.
 * Subclasses name the item directory and the file.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

/**
 * Each calculation item is written into its own directory;
 * the schedules field is stored in a separate schedules.csv file.
 *
 */
public abstract class FS_CalculationBaseConsumer extends FS_BaseConsumer {
    
    protected FS_CalculationBaseConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    public abstract String getItemDirName(ObjectNode obj);
        
    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode obj) {
        // The target id is set before any file work, so it is recorded even when a later write
        // fails. It names the item directory, not a file.
        ItemMarkers.setTargetId(obj, getDirName() + "/" + getItemDirName(obj));
        
        Path sourceObject = baseDir;
        try {
            
            if (baseDir == null) {
                sourceObject = rootDir;
                baseDir = fs.createDirectory(rootDir, getDirName());
                sourceObject = baseDir;
            }
            
            String itemDirName = getItemDirName(obj);
            String itemName = getItemFilename(obj);
            // This runs for every item, whether or not the item directory already exists.
            Path itemDir = fs.createDirectory(baseDir, itemDirName);
            
            JsonNode schedulesNode = obj.path("schedules");
            Path schedules = fs.createFilePath(itemDir, "schedules.csv");
            FS_DataLoadConsumer.writeSchedules(schedulesNode, schedules, fs, FS_CalculationBaseSupplier.FIELDS_SCHEDULES);
            
            // Schedules are removed after the CSV is written, so the JSON holds only the remaining
            // fields. The caller's node stays changed after the call.
            obj.remove("schedules");
            
            Path item = fs.createFilePath(itemDir, itemName);
            fs.writeCanonicalJson(ctx, item, obj, preserveFieldsOrder);
            
        } catch (Exception e) {
            // sourceObject never goes below the base directory, so failures inside an item
            // directory are reported against the base directory.
            throw new ProcessingException(sourceObject, "Unable to write to %s!".formatted(sourceObject), e);
        }
    }
}
