/*
 * Reads the ActionItemAttribute directory into one item holding all attributes, tagged with source
 * type AIAM, using the shared attribute supplier.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

/**
 * For more details see {@link FS_AttributeSupplier}
 */
public class FS_ActionItemAttributeSupplier extends FS_AttributeSupplier {

    public FS_ActionItemAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs, "ActionItemAttribute", "AIAM");
    }

}
