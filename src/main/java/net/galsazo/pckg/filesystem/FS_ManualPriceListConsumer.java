/*
 * Configures FS_TypeWithAttributesConsumer for manual price lists: the "ManualPriceList"
 * directory, the file name "mpl.json", the attribute metadata field "attributeMeta", and
 * TransformManualPriceList's descriptor.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.transform.TransformManualPriceList;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class FS_ManualPriceListConsumer extends FS_TypeWithAttributesConsumer {

    public FS_ManualPriceListConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getAttributeMetaField() {
        return "attributeMeta";
    }

    @Override
    public TypeDescriptor getTypeDescriptor() {
        return TransformManualPriceList.DESCRIPTOR;
    }

    @Override
    public String getItemFilename(ObjectNode obj) {
        // Constant for every item; it matches FS_ManualPriceListSupplier.getFileName.
        return "mpl.json";
    }

    @Override
    public String getDirName() {
        return "ManualPriceList";
    }
}
