/*
 * Element attribute consumer for the directory "CustomFormModuleCategoryAttribute" that tells
 * FS_ElementAttributeBaseConsumer to use "moduleCategory" as the element identifier; its supplier
 * returns the same two values.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomFormModuleCategoryAttributeConsumer extends FS_ElementAttributeBaseConsumer {
    public FS_CustomFormModuleCategoryAttributeConsumer(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getDirname() {
        return "CustomFormModuleCategoryAttribute";
    }

    @Override
    public String getElementIdentifier() {
        return "moduleCategory";
    }
}
