/*
 * Deletes entities on the platform through REST, taking them either from a package on the file
 * system or from one entity described by command-line business-key options. The constructor
 * accepts exactly one of from and type and requires the y confirmation. In type mode it builds a
 * JSON node from the key parts and stores it in an in-memory ReplyingSupplierFactory, whose
 * supplier side getSupplierProvider later returns. execute runs the delete transformation, and
 * getConsumerProvider sends the work to REST clients built from the same props.
 */
package net.galsazo.pckg.tool;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.galsazo.pckg.client.okhttp.PfxClient;
import net.galsazo.pckg.client.okhttp.PlatformManagerClient;
import net.galsazo.pckg.filesystem.FS_SupplierFactory;
import net.galsazo.pckg.filesystem.FileSystemOpsBase;
import net.galsazo.pckg.memory.ReplyingSupplierFactory;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingContextImpl;
import net.galsazo.pckg.processing.SupplierFactory;
import net.galsazo.pckg.rest.RestConsumerFactory;
import net.galsazo.pckg.transform.Transformations;
import net.galsazo.pckg.transform.descriptor.BusinessKeyElementDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptors;

import org.apache.commons.lang3.StringUtils;

public class PackageDelete extends PackageMain {
    private final PfxClient pfxClient;
    private final PlatformManagerClient platformManagerClient;
    /**
     * The constructor either sets path or sets supplier, and getSupplierProvider chooses between
     * them by testing path for null.
     */
    private Path path = null;
    private ReplyingSupplierFactory supplier = null;
    private boolean includeDotFiles = false;

    public PackageDelete(Map<String, String> props) {
        super("Delete");
        pfxClient = PackageMain.createPfxClient(props);
        platformManagerClient = PackageMain.createPlatformManagerClient(props);

        String from = StringUtils.stripToNull(props.get("from"));
        String type = StringUtils.stripToNull(props.get("type"));
        // Both options missing and both options present are rejected alike; blank values count as
        // missing because of stripToNull.
        if ((from == null && type == null) || (from != null && type != null))
            throw new IllegalArgumentException("Please supply either -type or -from option!");

        if(from != null) {
            this.path = Path.of(PackageMain.validateStringOption(props, "from"));
            if (!Files.exists(path))
                throw new IllegalArgumentException("Cannot import from path that does not exist: " + path);

            // Any value other than "false", in any case, turns dot files on, and that includes an
            // empty value.
            Optional.ofNullable(props.get("includeDotFiles"))
                    .ifPresent(x -> this.includeDotFiles = !"false".equalsIgnoreCase(x));
            // Only the presence of the y key is checked, not its value, and it is checked after
            // the path so that a bad path is reported first.
            if(!props.containsKey("y"))
                throw new IllegalArgumentException("Add -y (or --y) option to confirm that you are sure to delete!");
        } else {
            TypeDescriptor descriptor = TypeDescriptors.get(type);
            if (descriptor == null)
                throw new IllegalArgumentException("Unknown type: '" + type + "'!. Run the tool with the -describeParts option to print available types and business keys.");

            // A fresh context is used here only for its object mapper and for handing the node to
            // the consumer.
            ProcessingContext ctx = new ProcessingContextImpl();
            ObjectNode toDelete = ctx.objectMapper().createObjectNode();
            // For each business key part, a missing required part throws and a missing optional
            // part is left out of the node. For example, a required name and an optional version
            // with only name=A given yield {"name":"A"}.
            for (BusinessKeyElementDescriptor keyPart : descriptor.businessKeyDescriptor()) {
                String partName = keyPart.getName();
                String s = props.get(partName);
                if(keyPart.isRequired() && s == null)
                    throw new IllegalArgumentException("Missing business key part: '" + partName + "', add -" + partName + "=<value> option!. Run the tool with the -describeParts option to print available types and their business keys.");

                if(s != null)
                    toDelete.put(partName, s);
            }
            if(!props.containsKey("y"))
                throw new IllegalArgumentException("Add -y (or --y) option to confirm that you are sure to delete!");

            supplier = new ReplyingSupplierFactory();
            // The node is written through the consumer side of the same factory so that its
            // supplier side can provide it once the deletion runs.
            supplier.consumerFactory().getConsumer(descriptor).acceptData(ctx, toDelete);
        }
    }

    @Override
    void execute(Transformations t) throws Exception {
        t.delete();
    }

    @Override
    protected SupplierFactory getSupplierProvider() throws Exception {
        if(this.path != null) {
            // Dot files follow the option, and the second flag is always false for a delete read.
            return new FS_SupplierFactory(path)
                    .with(new FileSystemOpsBase(includeDotFiles, false));
        } else {
            // supplier is non-null here because the constructor throws unless one of path and
            // supplier is set.
            return supplier.supplierFactory();
        }
    }

    @Override
    protected ConsumerFactory getConsumerProvider() throws Exception {
        return new RestConsumerFactory(pfxClient, platformManagerClient);
    }
}
