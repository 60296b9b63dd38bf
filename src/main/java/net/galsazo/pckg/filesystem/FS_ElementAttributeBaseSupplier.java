/*
 * Eagerly reads element attributes from every subdirectory of a subclass-named directory and
 * returns them as one list. Each subdirectory name is an element name; FS_AttributeSupplier reads
 * its data. Each result is repackaged as a new object holding the element name under
 * getElementIdentifier() and the "attributes" subtree, then marked with source id
 * "<dir>/<element>" and the subclass's source code. Subclasses choose the directory, the source
 * code and the identifier field.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public abstract class FS_ElementAttributeBaseSupplier implements BasicSupplier { 
	protected final Path rootDir;
	protected final FileSystemOps fs;

	protected FS_ElementAttributeBaseSupplier(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}
	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		Path sourceObject = rootDir;
		try {
			Path mainDir = fs.createFilePath( rootDir, getDirname());
			sourceObject = mainDir;
			// An unreadable directory gives null rather than an empty list.
			if ( !fs.isReadable(mainDir) ) return null;
			List<ObjectNode> retVal = new ArrayList<>();
			
			for ( Path path : fs.list( mainDir ) ) {
				// Tracks the current subdirectory so that an error names it.
				sourceObject = path;
				String elementDir = path.getFileName().toString();
				// E.g. "Pricing/" becomes "Pricing", so the name used in the item and the source
				// id has no slash.
				if (elementDir.endsWith("/")) {
					elementDir = elementDir.substring(0, elementDir.length()-1);
				}
				
				Iterable<ObjectNode> subDirectory = new FS_AttributeSupplier(mainDir, fs, elementDir , getSourceCode()).getData(ctx);
				for ( ObjectNode elementAttributes : subDirectory ) {
					ObjectNode item = (ObjectNode) ctx.objectMapper().createObjectNode()
							.put( getElementIdentifier(), elementDir )
							.set( "attributes", elementAttributes.path("attributes") );					
					retVal.add( item );

					// The mark is set after adding; the list holds the same node, so it carries
					// the mark.
					ItemMarkers.setSourceId( item, getDirname()+"/"+elementDir, getSourceCode() );
				}
			}

			return retVal;
		} catch (Exception e) {
			throw new ProcessingException( sourceObject, null, e );
		}
		
	}
	public abstract String getDirname();
	public abstract String getSourceCode();
	public abstract String getElementIdentifier();
	
}
