/*
 * Writes each element's attributes into a subclass-named directory by handing the item to a new
 * FS_AttributeConsumer, together with the element name read from the field getElementIdentifier()
 * names. The directory is created on the first item and reused afterwards.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;

import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public abstract class FS_ElementAttributeBaseConsumer implements BasicConsumer {
	
	protected final Path rootDir;
	/**
	 * Null until the first acceptData creates it.
	 */
	protected Path baseDir;
	protected final FileSystemOps fs;
	
	protected FS_ElementAttributeBaseConsumer(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}
	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode attrs) {
		// A missing identifier field gives an empty string here.
		String elementTypeName = attrs.path(getElementIdentifier()).asText();

		// The target id is only the directory name, set before anything is written.
		ItemMarkers.setTargetId(attrs, getDirname());

		Path sourceObject = baseDir;

		try {
			if(null == baseDir) {
				sourceObject = rootDir;
				this.baseDir = fs.createDirectory(rootDir, getDirname());
				sourceObject = baseDir;
			}

			new FS_AttributeConsumer(baseDir, fs, elementTypeName)
					.acceptData(ctx, attrs);
		} catch (Exception e) {
			// sourceObject is rootDir if creating the directory failed, otherwise baseDir.
			throw new ProcessingException(sourceObject, "Unable to write to %s!".formatted(sourceObject), e);
		} 
	}
	public abstract String getDirname();
	public abstract String getElementIdentifier();
	
}
