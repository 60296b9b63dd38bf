/*
 * Reads calculation flow items back from the JSON files in the "CalculationFlow" directory under
 * rootDir. Each file name, minus ".json", is decoded into a business key that must end in "+Draft"
 * or "+Deployed". The prefix becomes "uniqueName" and the suffix sets the "draft" flag, restoring
 * the fields FS_CalculationFlowConsumer removes before it writes. Files without the ".json"
 * extension yield null silently, and files with any other suffix yield null with a warning.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.TransformingIterator;

public class FS_CalculationFlowSupplier implements BasicSupplier {
    private final Path rootDir;
    private final FileSystemOps fs;

    public FS_CalculationFlowSupplier(Path rootDir, FileSystemOps fs) {
        this.rootDir = rootDir;
        this.fs = fs;
    }

    @Override
    public Iterable<ObjectNode> getData(final ProcessingContext ctx) {
        return BasicSupplier.toIterable(getIterator(ctx));
    }

    public Iterator<ObjectNode> getIterator(final ProcessingContext ctx) {
        Path sourceObject = rootDir;
        try {
            Path mainDir = fs.createFilePath(rootDir, "CalculationFlow");
            // No readable directory means a null iterator, not an error.
            if (!fs.isReadable(mainDir)) return null;

            sourceObject = mainDir;
            List<Path> files = fs.list(mainDir);

            return new TransformingIterator<>(files.iterator(), file -> {
                String fileName = file.getFileName().toString();
                if (fileName.endsWith(".json")) {
                    // The 5 characters removed are ".json". If the decoded key is "flowA+Draft",
                    // uniqueName becomes "flowA" and draft is true; "flowA+Deployed" gives "flowA"
                    // with draft false.
                    String businessKey = BusinessKey.fromFileName(fileName.substring(0, fileName.length() - 5));

                    // The file name is 'uniqueName+Draft' or 'uniqueName+Deployed'
                    boolean draft = false;
                    String uniqueName = "";
                    if (businessKey.endsWith("+Draft")) {
                        draft = true;
                        uniqueName = businessKey.substring(0, businessKey.length() - "+Draft".length());
                    } else if (businessKey.endsWith("+Deployed")) {
                        uniqueName = businessKey.substring(0, businessKey.length() - "+Deployed".length());
                    } else {
                        ctx.warn(file, "File %s is ignored, calculation flow file name must be 'uniqueName+<Draft|Deployed>!'".formatted(file), null);
                    }

                    // An empty uniqueName skips the file. This covers the warned case, and also a
                    // key of just "+Draft" or "+Deployed", which is skipped without a warning.
                    if (!uniqueName.isEmpty()) {
                        try (BufferedReader reader = fs.reader(file)) {
                            ObjectNode item = (ObjectNode) ctx.objectReader().readTree(reader);
                            // put overwrites any "draft" or "uniqueName" stored inside the file,
                            // so the file name decides both.
                            item.put("draft", draft);
                            item.put("uniqueName", uniqueName);
                            // The source id keeps the raw file name, including ".json", and uses
                            // the type code "CF".
                            ItemMarkers.setSourceId(item, "CalculationFlow/" + fileName, "CF");
                            return item;
                        } catch (Exception ex) {
                            throw new ProcessingException(file, null, ex);
                        }
                    }
                }
                return null;
            });
        } catch (Exception e) {
            // sourceObject is rootDir until the main directory is known, so a failure while
            // listing names the directory being listed.
            throw new ProcessingException(sourceObject, null, e);
        }
    }
}
