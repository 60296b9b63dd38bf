/*
 * Supplies custom form items from the CustomForm directory through the base supplier, under type
 * code CFO. It reorders them so that items without a non-null parent field come first.
 */
package net.galsazo.pckg.filesystem;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ProcessingContext;

public class FS_CustomFormSupplier extends FS_BaseSupplier {


	public FS_CustomFormSupplier(Path rootDir, FileSystemOps fs) {
		super(rootDir, fs);
	}

	@Override
	public String getTypeCode() {
		return "CFO";
	}

	@Override
	public String getDirName() {
		return "CustomForm";
	}

	@Override
	public Iterable<ObjectNode> getData(ProcessingContext ctx) {
		// A boolean sort key puts false before true, and a sequential stream sort is stable, so
		// each group keeps its original order; a null from the base becomes an empty list.
		List<ObjectNode> customForms = Optional.ofNullable(super.getData(ctx))
				.map(d -> StreamSupport.stream(d.spliterator(), false)
						.sorted(Comparator.comparing(o -> o.hasNonNull("parent")))
						.collect(Collectors.toList()))
				.orElse(Collections.emptyList());
		return BasicSupplier.toIterable(customForms.iterator());
	}
}
