/*
 * Serves publishing templates from the PublishingTemplate folder under the root directory, where
 * each subfolder holds one template: a template.json metadata file plus a single document file. On
 * the first call of either public method, init lists the subfolders once and keeps a map from
 * template type to template name to folder. getTemplatesMetadata then reads each template.json
 * lazily, and getTemplateDocument streams the one non-metadata file to a handler. Later changes to
 * the folder list are not picked up by the same instance.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.galsazo.pckg.BusinessKey;
import net.galsazo.pckg.client.okhttp.FileDownloadHandler;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingException;
import net.galsazo.pckg.processing.PublishingTemplateSupplier;

public class FS_PublishingTemplateSupplier implements PublishingTemplateSupplier {
	private final Path rootDir;
	private final FileSystemOps fs;
	/**
	 * Cache of subfolders keyed by type, then by name. Null means not loaded yet, and it is reset
	 * to null after a failed load so the next call retries.
	 */
	private Map<String, Map<String, Path>> type2Name2Path = null;

	public FS_PublishingTemplateSupplier(Path rootDir, FileSystemOps fs) {
		this.rootDir = rootDir;
		this.fs = fs;
	}

	private void init() {
		// Runs its body once per instance. Both public methods call it before touching the map.
		if (type2Name2Path != null) return;

		Path mainDir = fs.createFilePath(rootDir, "PublishingTemplate");
		if (!fs.isReadable(mainDir)) {
			// A missing or unreadable folder is not an error: every lookup just finds nothing.
			type2Name2Path = Collections.emptyMap();
			return;
		}

		type2Name2Path = new HashMap<>();
		try (Stream<Path> dirStream = Files.list(mainDir)) {
			dirStream.forEach(d -> {
				// directory names have the form "<type>+<name>"
				String key = BusinessKey.fromFileName(d.getFileName().toString().replaceAll("/+$", ""));
				// The split happens at the first '+'. For example, the converted key "Q+Main+X"
				// gives type "Q" and name "Main+X".
				int idx = key.indexOf('+');
				String type = key.substring(0, idx);
				String name = key.substring(idx + 1);
				// A duplicate type and name pair keeps the folder listed last.
				type2Name2Path.computeIfAbsent(type, k -> new HashMap<>()).put(name, d);
			});
		} catch (Exception e) {
			// Any failure while listing or splitting, including a name without '+', drops the
			// partial map before rethrowing.
			type2Name2Path = null;
			throw new ProcessingException(mainDir, "Failed to read publishing templates.", e);
		}
	}

	@Override
	public Iterable<ObjectNode> getTemplatesMetadata(ProcessingContext ctx, String templateTypeCode) {
		init();
		// A null code returns the templates of every type. The Iterable reads template.json again
		// on each iteration.
		if (templateTypeCode == null) {
			return () -> type2Name2Path.values().stream()
					.flatMap(m -> m.values().stream())
					.map(d -> readMetadata(ctx, d))
					.filter(Objects::nonNull)
					.iterator();
		} else {
			// An unknown type code yields an empty iteration rather than an error.
			return () -> type2Name2Path.getOrDefault(templateTypeCode, Collections.emptyMap())
					.values().stream()
					.map(d -> readMetadata(ctx, d))
					.filter(Objects::nonNull)
					.iterator();
		}
	}

	private ObjectNode readMetadata(ProcessingContext ctx, Path templateDir) {
		Path metaFile = fs.createFilePath(templateDir, "template.json");
		// Folders without a readable template.json are warned about and then skipped by the
		// nonNull filter.
		if (!fs.isReadable(metaFile)) {
			ctx.warn(templateDir, "Failed to read metadata from template.json.", null);
			return null;
		}
		try (BufferedReader reader = fs.reader(metaFile)) {
			ObjectNode item = (ObjectNode) ctx.objectReader().readTree(reader);
			// The source id is the metadata path relative to the root, such as
			// PublishingTemplate/<folder>/template.json.
			ItemMarkers.setSourceId(item, rootDir.relativize(metaFile).toString(), null);
			return item;
		} catch (IOException e) {
			throw new ProcessingException(metaFile, "Error occurred while reading publishing template metadata.", e);
		}
	}

	@Override
	public void getTemplateDocument(ProcessingContext ctx, String templateTypeCode, String templateName, FileDownloadHandler downloadHandler) {
		init();
		// An unknown type, or an unknown name within a known type, throws before any file access.
		Path tplDir = Optional.ofNullable(type2Name2Path.get(templateTypeCode)).map(m -> m.get(templateName))
				.orElseThrow(() -> new IllegalArgumentException("Invalid template type and/or name."));
		try (Stream<Path> dirStream = Files.list(tplDir)) {
			List<Path> templateFiles = dirStream
					.filter(i -> {
						String filename = i.getFileName().toString();
						return !"template.json".equals(filename);
					})
					.collect(Collectors.toList());
			// Exactly one non-metadata entry must exist. With zero or several, the method warns
			// and returns without calling the handler.
			if (templateFiles.size() != 1) {
				ctx.warn(tplDir, "Failed to find template document file.", null);
				return;
			}
			Path templateFile = templateFiles.get(0);
			try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(templateFile))) {
				// The stream is closed once handle returns, so the handler must finish reading
				// inside that call.
				downloadHandler.handle(templateFile.getFileName().toString(), inputStream);
			} catch (IOException e) {
				throw new ProcessingException(templateFile, "Error occurred while reading template file.", e);
			}
		} catch (IOException e) {
			throw new ProcessingException(tplDir, "Error occurred while loading publishing template.", e);
		}
	}
}
