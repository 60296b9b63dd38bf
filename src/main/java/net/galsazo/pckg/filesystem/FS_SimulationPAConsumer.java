/*
 * Writes each incoming simulation item to disk as its own directory under a shared "SimulationPA"
 * folder, which is created on the first call. acceptData derives the directory name from the
 * item's business key and stamps the target id on the original item. It then hands a deep copy to
 * FieldsExtractor, which writes the ranked files, the scenarios and the rollups. Finally normalize
 * writes what the copy still holds to simulation.json. baseDir is the only state carried from one
 * call to the next.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.transform.TransformSimulationPA;

public class FS_SimulationPAConsumer implements BasicConsumer {

    private final Path rootDir;
    /**
     * Null until the first acceptData call creates the "SimulationPA" folder under rootDir; every
     * later item reuses it without another create call.
     */
    private Path baseDir;

    private final FileSystemOps fs;

    public FS_SimulationPAConsumer(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public void acceptData(ProcessingContext ctx, ObjectNode item) {
        // sourceObject is the path reported if the try block fails. It starts as baseDir and
        // becomes rootDir while the top folder is being created, so that failure names the parent
        // directory.
        Path sourceObject = baseDir, itemDirectory;

        try {
            if (baseDir == null) {
                sourceObject = rootDir;
                baseDir = fs.createDirectory(rootDir, "SimulationPA");
            }

            // For a business key whose file name is "K", the id becomes "SimulationPA/K", the same
            // form the supplier rebuilds from the directory name when reading back.
            String itemDirname = TransformSimulationPA.businessKey(item).toFileName(),
                   id = "SimulationPA/" + itemDirname;
            // The marker goes on the original item before the deep copy below, so the copy carries
            // it too.
            ItemMarkers.setTargetId(item, id);

            itemDirectory = fs.createDirectory(baseDir, itemDirname);
        } catch (Exception e) {
            throw new ProcessingException(sourceObject, /*path*/null, e);
        }

        // the extractors work on a copy so the original item stays untouched
        ObjectNode itemToProcess = item.deepCopy();
        // The three extractor calls and normalize work on the same itemToProcess in sequence, so
        // what normalize writes depends on what these calls leave in it.
        FieldsExtractor.writeItemWithRankedFiles(itemToProcess, itemDirectory, /*suffix*/null, fs, ctx, false);
        // Scenarios and rollups go through the same call with the same flags and null suffix, and
        // differ only in the descriptor passed.
        FieldsExtractor.writeItemWithoutRank /*scenarios*/(TransformSimulationPA.SCENARIO_DESCRIPTOR, false, false, itemToProcess, itemDirectory, /*suffix*/null, fs, ctx);
        FieldsExtractor.writeItemWithoutRank /*rollups*/  (TransformSimulationPA.ROLLUP_DESCRIPTOR,   false, false, itemToProcess, itemDirectory, /*suffix*/null, fs, ctx);

        normalize(itemToProcess, itemDirectory, fs, ctx); // normalize the remaining fields and save them to simulation.json

    }

    /**
     * path() returns a missing node rather than null when "keyFields" is absent, so isArray is
     * false and the stripping is skipped. Each array element is cast to ObjectNode before the
     * ignored names are removed, so a non-object element fails with ClassCastException and is
     * rethrown as ProcessingException naming the item directory.
     */
    private static void normalize(ObjectNode item, Path itemDirectory, FileSystemOps fs, ProcessingContext ctx) throws ProcessingException {

        Path sourceObject = itemDirectory;

        try {
            JsonNode fieldsNode = item.path("keyFields");
            if (fieldsNode.isArray()) {
                fieldsNode.forEach(elemNode->TransformSimulationPA.FIELDS_SimulationPA_KeyFields_Ignore.forEach(s -> ((ObjectNode)elemNode).remove(s)));
            }

            // sourceObject switches to the file here, so a write failure names simulation.json,
            // while a failure in the stripping above names the item directory.
            sourceObject = fs.createFilePath(itemDirectory, "simulation.json");
            fs.writeCanonicalJson(ctx, sourceObject, item);

        } catch (Exception e) {
            throw new ProcessingException(sourceObject, /*path*/null, e);
        }
    }
}
