/*
 * Writes publishing templates under "PublishingTemplate", one folder per template named from its
 * business key. acceptTemplateMetadata writes template.json and records the folder, relative to
 * the root, as the template's target id. acceptTemplateDocument reads that id back, so it must run
 * after the metadata call for the same node. The handler it returns writes each downloaded
 * document into that folder. I/O failures are wrapped in ProcessingException with the path
 * involved.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;

import net.galsazo.pckg.client.okhttp.FileDownloadHandler;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.PublishingTemplateConsumer;
import net.galsazo.pckg.transform.TransformPublishingTemplate;

public class FS_PublishingTemplateConsumer implements PublishingTemplateConsumer {

	private final Path rootDir;
	private final FileSystemOps fs;
	private Path baseDir;

	public FS_PublishingTemplateConsumer(final Path rootDir, final FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	@Override
	public void acceptTemplateMetadata(final ProcessingContext ctx, final ObjectNode	metadata) {
		final var tplDir = getTemplateDir(metadata);
		// Example: the target id becomes "PublishingTemplate/<name>". The document handler
		// resolves it against rootDir again.
		ItemMarkers.setTargetId(metadata, rootDir.relativize(tplDir).toString());
		final var metadataFile = fs.createFilePath(tplDir, "template.json");
		try {
			fs.writeCanonicalJson(ctx, metadataFile, metadata);
		} catch (final IOException e) {
			throw new ProcessingException(metadataFile, "Failed to write template metadata", e);
		}
	}

	private Path getTemplateDir(final ObjectNode metadata) {
		// The base folder is created once, on the first template, and reused afterwards.
		if (baseDir == null)
			baseDir = createDir(rootDir,"PublishingTemplate");
		return createDir(baseDir, TransformPublishingTemplate.businessKey(metadata).toFileName());
	}

	private Path createDir(final Path baseDir, final String dirName ) {
		try {
			return fs.createDirectory(baseDir, dirName);
		} catch (final IOException e) {
			throw new ProcessingException(baseDir, "Failed to create directory '%s' in '%s'.".formatted(dirName, baseDir), e);
		}
	}

	@Override
	public FileDownloadHandler acceptTemplateDocument(final ProcessingContext ctx, final ObjectNode metadata) {
		// The id is read once, when the handler is created. Later changes to the metadata do not
		// move the documents.
		var itemDir = ProcessingMarkers.getTargetId(metadata).asText();
		return (filename, content) -> {
			final var docPath = fs.createFilePath(rootDir.resolve(itemDir), filename);
			try {
				fs.writeBinaryData(ctx, docPath, content);
			} catch (final IOException e) {
				throw new ProcessingException(docPath, "Failed to write template document", e);
			}
		};
	}

}
