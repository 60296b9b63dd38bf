/*
 * Imports a package from the file system into the platform, reading from the path named by the
 * from option and writing through the REST clients built from the props. The constructor checks
 * only that the path exists, so it may be a file or a directory. It then reads includeDotFiles,
 * where any value except "false" turns the flag on. The providers pair an FS_SupplierFactory,
 * configured with the dot-file flag and a false second flag, with a RestConsumerFactory.
 */
package net.galsazo.pckg.tool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.filesystem.FS_SupplierFactory;
import net.galsazo.pckg.filesystem.FileSystemOpsBase;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.SupplierFactory;
import net.galsazo.pckg.rest.RestConsumerFactory;

class PackageImport extends PackageMain {
    private final PfxClient pfxClient;
    private final PlatformManagerClient platformManagerClient;
    private final Path path;
    private boolean includeDotFiles = false;

    PackageImport(Map<String, String> props) {
        super("Import");
        this.pfxClient = PackageMain.createPfxClient(props);
        this.platformManagerClient = PackageMain.createPlatformManagerClient(props);
        // validateStringOption runs before the existence check, so its own handling of a missing
        // from option comes first.
        this.path = Path.of(validateStringOption(props, "from"));
        if (!Files.exists(this.path))
            throw new IllegalArgumentException("Cannot import from path that does not exist: " + this.path);
        Optional.ofNullable(props.get("includeDotFiles"))
                .ifPresent(x -> this.includeDotFiles = !"false".equalsIgnoreCase(x));
    }

    @Override
    protected SupplierFactory getSupplierProvider() throws Exception {
        return new FS_SupplierFactory(path)
                .with(new FileSystemOpsBase(includeDotFiles, false));
    }

    @Override
    protected ConsumerFactory getConsumerProvider() {
        return new RestConsumerFactory(pfxClient, platformManagerClient);
    }
}
