/*
 * Exports entities from the platform's REST APIs into a file-system target named by the to option.
 * The constructor checks the target before anything is written. An existing non-empty directory is
 * refused unless additive is set. An existing file is either deleted when overwrite is given, or
 * refused unless additive is set. The providers pair a RestSupplierFactory, built on the two
 * clients, with an FS_ConsumerFactory that writes to the path using the dot-file and additive
 * flags.
 */
package net.galsazo.pckg.tool;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.filesystem.FS_ConsumerFactory;
import net.galsazo.pckg.filesystem.FileSystemOpsBase;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.SupplierFactory;
import net.galsazo.pckg.rest.RestSupplierFactory;

class PackageExport extends PackageMain {
    private final PfxClient pfxClient;
    private final PlatformManagerClient platformManagerClient;
    private final Path path;
    private boolean includeDotFiles = false;
    private boolean additive = false;

    PackageExport(Map<String, String> props) throws IOException {
        super("Export");
        this.pfxClient = createPfxClient(props);
        this.platformManagerClient = createPlatformManagerClient(props);
        this.path = Path.of(validateStringOption(props, "to"));
        // additive must be parsed before the target checks below, because they depend on it.
        Optional.ofNullable(props.get("additive"))
                .ifPresent(x -> additive = !"false".equalsIgnoreCase(x));


        // A path that does not exist skips every check and is left for the consumer to create.
        if (Files.exists(this.path)) {
            if (Files.isDirectory(this.path)) {
                if (!additive) {
                    boolean notEmpty;
                    // Reading one entry is enough to tell that the directory is not empty, and
                    // try-with-resources closes the stream.
                    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(this.path)) {
                        notEmpty = dirStream.iterator().hasNext();
                    }
                    if (notEmpty)
                        throw new IllegalArgumentException("Target directory '" + path
                                + "' is not empty! " +
                                "Delete the directory, supply a new directory name or add -additive option.");
                }
            } else {
                String overwriteStr = props.get("overwrite");
                // Unlike the other flags, overwrite is on only for exactly "true" or an empty
                // value, so "TRUE" or "yes" leave it off.
                boolean overwrite = "true".equals(overwriteStr) || "".equals(overwriteStr);
                // For an existing file, overwrite takes precedence, so the file is deleted even
                // when additive is also set.
                if (overwrite) {
                    // Files.delete throws an IOException if it cannot remove the file, and the
                    // constructor passes that exception on.
                    Files.delete(this.path);
                    if (Files.exists(this.path))
                        throw new IllegalArgumentException("Unable to delete '" + this.path + "'! Supply a different file name.");
                } else {
                    if (!additive)
                        throw new IllegalArgumentException("Target file '" + this.path
                            + "' already exists! " +
                            "Use the -overwrite option to delete the file before running export, supply a new file name or add -additive option.");
                }
            }
        }
        Optional.ofNullable(props.get("includeDotFiles"))
                .ifPresent(x -> this.includeDotFiles = !"false".equalsIgnoreCase(x));
    }

    @Override
    protected SupplierFactory getSupplierProvider() {
        return new RestSupplierFactory(pfxClient, platformManagerClient);
    }

    @Override
    protected ConsumerFactory getConsumerProvider() throws Exception {
        // additive becomes the second flag of the file-system ops, while import and delete always
        // pass false there.
        return new FS_ConsumerFactory(path, new FileSystemOpsBase(includeDotFiles, additive));
    }
}
