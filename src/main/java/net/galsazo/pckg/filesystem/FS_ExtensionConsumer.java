/*
 * Writes each extension as its own directory under dirName, named from its uniqueName encoded as a
 * one-field business key. The item, without uniqueName and attributes, goes to extension.json, and
 * each attribute entry goes to attributes/<key>.json. A DirectoryList over the attributes folder
 * is given every attribute file written through exclude and is then cleaned up. The removed fields
 * are set back on the node at the end. baseDir is created by the first call and reused.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import net.galsazo.pckg.BusinessKeyBuilder;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;

public abstract class FS_ExtensionConsumer implements BasicConsumer {
	private final Path rootDir;
	/**
	 * Null until the first acceptData creates it.
	 */
	private Path baseDir;
	private final FileSystemOps fs;
	private static final String EXTENSION_FILE_NAME = "extension.json";
	private static final String EXTENSION_ATTRIBUTES_DIR_NAME = "attributes";
	private final String dirName;

	protected FS_ExtensionConsumer(Path rootDir, FileSystemOps fs, String dirName) {
		this.rootDir = rootDir;
		this.baseDir = null;
		this.fs = fs;
		this.dirName = dirName;
	}
	private static String getExtensionDirectoryName(String id) {
		// Encodes the name as a one-field business key file name; FS_ExtensionSupplier turns it
		// back with BusinessKey.fromFileName.
		return new BusinessKeyBuilder(1).add("uniqueName", id).build().toFileName();
	}
	@Override
	public void acceptData(ProcessingContext ctx, ObjectNode extension) {
		Path sourceObject = baseDir;
		try {
			String uniqueName = extension.path("uniqueName").asText();
			if (uniqueName != null) {
				// Kept out of extension.json because the directory name already carries it.
				JsonNode uniqueNameNode = extension.remove("uniqueName");
				if (baseDir == null) {
					sourceObject = rootDir;
					// sourceObject was set to rootDir just before, so a failure here names the
					// root.
					baseDir = fs.createDirectory(rootDir, dirName);
				}
				String extDir = getExtensionDirectoryName(uniqueName);
				sourceObject = fs.createDirectory(baseDir, extDir);
				Path extensionDir = sourceObject;
				sourceObject = fs.createFilePath(extensionDir, EXTENSION_FILE_NAME);
				// Removed before writing so the attributes go to separate files, not into
				// extension.json.
				JsonNode attributes = extension.remove("attributes");
				fs.writeCanonicalJson(ctx, sourceObject, extension);
				// Stays null until the first attribute, so no attributes directory is created for
				// an extension without attributes.
				Path attributesDir = null;
				Iterator<Map.Entry<String, JsonNode>> attributesIterator = attributes == null ? Collections.emptyIterator() : attributes.fields();
				DirectoryList deleteFiles = new DirectoryList(fs, fs.createFilePath(extensionDir, EXTENSION_ATTRIBUTES_DIR_NAME));
				while(attributesIterator.hasNext()) {
					Map.Entry<String, JsonNode> entry = attributesIterator.next();
					// Each attribute value must be an object; any other node fails the cast, and
					// the catch below wraps it.
					ObjectNode elem = (ObjectNode)entry.getValue();
					if(null == attributesDir) {
						sourceObject = fs.createDirectory(extensionDir, EXTENSION_ATTRIBUTES_DIR_NAME);
						attributesDir = sourceObject;
					}
					String fileName = entry.getKey() + ".json";
					sourceObject = fs.createFilePath(attributesDir, fileName);
					// Marks this file as written in this run before cleanup() runs at the end.
					deleteFiles.exclude(sourceObject);
					fs.writeCanonicalJson(ctx, sourceObject, elem);
				}
				// Lets a cleanup failure name the attributes directory.
				sourceObject = deleteFiles.getDirectory();
				deleteFiles.cleanup();
				// E.g. dirName "Ext" and an extension directory "x" give target id "Ext/x".
				ItemMarkers.setTargetId(extension, dirName + "/" + extDir);
				// Restores the removed fields so the caller's node again carries them, re-added
				// after the other fields. An item without "attributes" is left without it.
				extension.set("uniqueName", uniqueNameNode);
				if (attributes != null) {
					extension.set("attributes", attributes);
				}
			}
		} catch (Exception e) {
			// sourceObject holds the last path touched, so the error names where writing stopped.
			throw new ProcessingException( sourceObject, "Unable to write extension!", e );
		}
	}
}
