/*
 * Element attribute supplier that shares the consumer's directory
 * "CustomFormModuleCategoryAttribute" and element identifier "moduleCategory", and adds the code
 * "CFOMCAAM". It returns that code from getSourceCode rather than the getTypeCode used by the
 * FS_BaseSupplier subclasses.
 */
package net.galsazo.pckg.filesystem;

import java.nio.file.Path;

public class FS_CustomFormModuleCategoryAttributeSupplier extends FS_ElementAttributeBaseSupplier {
    public FS_CustomFormModuleCategoryAttributeSupplier(Path rootDir, FileSystemOps fs) {
        super(rootDir, fs);
    }

    @Override
    public String getDirname() {
        return "CustomFormModuleCategoryAttribute";
    }

    @Override
    public String getSourceCode() {
        return "CFOMCAAM";
    }

    @Override
    public String getElementIdentifier(){
        return "moduleCategory";
    }
}
