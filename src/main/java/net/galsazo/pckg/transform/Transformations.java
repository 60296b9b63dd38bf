/*
 * Configures and runs a transformation or deletion over every type descriptor, in the order
 * TypeDescriptors supplies. The fluent setters only store options. transform() or delete() then
 * copy those options into the processing context and a FilterDto, process each included part, and
 * close the source and target factories. The context is notified at two levels: once for the whole
 * run and once per part. Each level gets a success flag that stays false if an exception escapes.
 * Parts are selected by lowercase names, using an optional include set and an exclude set.
 */
package net.galsazo.pckg.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.galsazo.pckg.filesystem.ItemMarkers;
import net.galsazo.pckg.processing.BasicConsumer;
import net.galsazo.pckg.processing.BasicSupplier;
import net.galsazo.pckg.processing.ConsumerFactory;
import net.galsazo.pckg.processing.DeleteConsumer;
import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.ProcessingContextImpl;
import net.galsazo.pckg.processing.ProcessingMarkers;
import net.galsazo.pckg.processing.SupplierFactory;
import net.galsazo.pckg.processing.filter.DescriptorItemFilter;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.processing.filter.ItemFilter;
import net.galsazo.pckg.transform.descriptor.TypeDescriptor;
import net.galsazo.pckg.transform.descriptor.TypeDescriptors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class Transformations {
    /**
     * Factories that supply per-descriptor suppliers and consumers; both are closed at the end of
     * every transform() or delete() run.
     */
    private final SupplierFactory source;
    private final ConsumerFactory target;
    private ProcessingContext ctx;
    private ItemFilter itemFilter = ItemFilter.TRUE;
    private DescriptorItemFilter descriptorItemFilter = DescriptorItemFilter.TRUE;
    private FilterDto filter;
    private boolean experimental = false;
    /**
     * Null means "not set": these are written to the context only when non-null, so an unset
     * option leaves any existing context entry alone.
     */
    private Boolean shallow = null;
    private Boolean noUpdate = null;
    private Pair<TypeDescriptor, ObjectNode> singleItem = null;
    /**
     * Null means every part is included; the empty exclude set means none are excluded.
     */
    private Set<String> onlyParts = null;
    private Set<String> exclude = Collections.emptySet();

    public Transformations(SupplierFactory source, ConsumerFactory target) {
        this.source = source;
        this.target = target;
    }

    public Transformations with(ProcessingContext ctx) {
        // A null context is replaced at once, so later steps never see null.
        if (ctx == null) {
            ctx = new ProcessingContextImpl();
        }
        this.ctx = ctx;
        return this;
    }

    public Transformations withFilter(ItemFilter filter) {
        // A null filter falls back to ItemFilter.TRUE rather than being stored.
        this.itemFilter = Optional.ofNullable(filter).orElse(ItemFilter.TRUE);
        return this;
    }

    public Transformations withDescriptorItemFilter(DescriptorItemFilter filter) {
        this.descriptorItemFilter = Optional.ofNullable(filter).orElse(DescriptorItemFilter.TRUE);
        return this;
    }

    public Transformations shallow(Boolean shallow) {
        this.shallow = shallow;
        return this;
    }

    public Transformations onlyParts(List<String> onlyParts) {
        this.onlyParts = normalizeParts(onlyParts);
        return this;
    }

    public Transformations excludeParts(List<String> exclude) {
        this.exclude = normalizeParts(exclude);
        return this;
    }

    public Transformations includeExperimental(boolean val) {
        this.experimental = val;
        return this;
    }

    public Transformations noUpdate(boolean val) {
        this.noUpdate = val;
        return this;
    }

    public Transformations withSingleItemFilter(String type, ObjectNode item) {
        TypeDescriptor typeDescriptor = TypeDescriptors.get(type);
        if (typeDescriptor == null) {
            throw new IllegalStateException("Invalid type supplied: " + type);
        }
        // Restricts the run to this type; the name passes through normalizeParts, so "usergroup"
        // also pulls in "group".
        onlyParts(Collections.singletonList(type));
        // clone the item
        item = item.deepCopy();
        this.singleItem = new ImmutablePair<>(typeDescriptor, item);
        return this;
    }

    public Transformations withPathFilter(Path relativePath) {
        // Sets both the part restriction and a path-based item filter; a later withFilter call
        // replaces the path filter but keeps the part restriction.
        TypeDescriptor typeDescriptor = TypeDescriptors.fromPath(relativePath);
        if (typeDescriptor == null) {
            throw new IllegalArgumentException("Cannot detect a particular type to process out of: " + relativePath);
        }
        onlyParts(Collections.singletonList(typeDescriptor.getName()));
        this.withFilter(ItemMarkers.isInPath(relativePath));
        return this;
    }

    private Set<String> normalizeParts(List<String> parts) {
        // Null or empty input yields null, which isIncluded treats as no restriction for either
        // set.
        if (parts == null || parts.isEmpty()) {
            return null;
        }
        // Names are lowercased into a set, so duplicates collapse. Example: ["UserGroup"] becomes
        // {"usergroup","group"}, and ["Security"] becomes
        // {"security","group","businessrole","user"}. If both names appear, only the usergroup
        // branch runs and only "group" is added.
        Set<String> retVal = parts.stream().map(String::toLowerCase).collect(Collectors.toSet());
        if (retVal.contains("usergroup")) {
            retVal.add("group");
        } else if (retVal.contains("security")) {
            retVal.add("group");
            retVal.add("businessrole");
            retVal.add("user");
        }
        return retVal;
    }

    private void setupProcessingContext() {
        if (ctx == null) {
            ctx = new ProcessingContextImpl();
        }
        // This overwrites itemFilter with the single item's filter, discarding any filter set by
        // withFilter or withPathFilter.
        if (singleItem != null) {
            TypeDescriptor typeDescriptor = singleItem.getKey();
            withFilter(typeDescriptor.itemFilter(singleItem.getValue()));
            if (typeDescriptor.isIncludeDataRequired()) {
                // Only types that report needing it get the includeData flag.
                ctx.processingMap().put("includeData", true);
            }
            ctx.processingMap().put("singleItemFilter", singleItem.getValue());
        }

        if (shallow != null) {
            ctx.processingMap().put("shallow", shallow);
        }
        if (noUpdate != null) {
            ctx.processingMap().put("doNotUpdate", noUpdate);
        }
    }

    /**
     * Must run after setupProcessingContext so that a filter installed for a single item is
     * included in the FilterDto.
     */
    private void setupFilter() {
        this.filter = FilterDto.builder()
                .withDescriptorItemFilter(descriptorItemFilter)
                .withItemFilter(itemFilter)
                .build();
    }

    public void transform() {
        setupProcessingContext();
        setupFilter();
        // Stays false unless every part finishes; endTransformation receives it in the finally
        // block.
        boolean success = false;

        try {
            ctx.startTransformation();
            TypeDescriptors.processingOrder(experimental).forEach(this::transformPart);
            success = true;
        } finally {
            // The nested try makes target.close() run even when source.close() throws.
            try {
                source.close();
            } finally {
                target.close();
            }
            ctx.endTransformation(success);
        }

    }

    public void delete() {
        setupProcessingContext();
        setupFilter();
        boolean success = false;

        try {
            ctx.startTransformation();
            // Parts are visited in TypeDescriptors' delete order rather than its processing order;
            // otherwise this follows the same setup, notification and closing sequence as
            // transform().
            TypeDescriptors.deleteOrder(experimental).forEach(this::deletePart);
            success = true;
        } finally {
            try {
                source.close();
            } finally {
                target.close();
            }
            ctx.endTransformation(success);
        }
    }

    private boolean isIncluded(TypeDescriptor descriptor) {
        // Lowercased to match the normalized sets. Example: "Group" is tested as "group", so
        // onlyParts {"usergroup","group"} admits it unless exclude also holds "group".
        String name = descriptor.getName().toLowerCase();
        if ((onlyParts != null) && !onlyParts.contains(name)) {
            return false;
        }
        return (exclude == null) || !exclude.contains(name);
    }

    private void transformPart(TypeDescriptor descriptor) {
        if (!isIncluded(descriptor)) {
            return;
        }
        Transformation transformation = descriptor.createTransformation(source, target);
        // A descriptor without a transformation is skipped silently, with no start or end
        // notification.
        if (transformation != null) {
            ctx.startTransformation(descriptor.getName());
            boolean success = false;
            try {
                transformation.transform(ctx, filter);
                success = true;
            } finally {
                ctx.endTransformation(success, descriptor.getName());
            }
        }
    }

    private void deletePart(TypeDescriptor descriptor) {
        if (!isIncluded(descriptor)) {
            return;
        }
        BasicConsumer consumer = target.getConsumer(descriptor);
        BasicSupplier supplier = source.getSupplier(descriptor);
        ctx.startTransformation(descriptor.getName());
        boolean success = false;
        try {
            Iterable<ObjectNode> data = supplier.getData(ctx);
            if (data != null) {
                // Only a DeleteConsumer can delete. Any other consumer produces a warning, and the
                // part still ends with success true.
                if (consumer instanceof DeleteConsumer deleteConsumer) {
                    for (ObjectNode item : data) {
                        if (deleteConsumer.deleteData(filter, descriptor, ctx, item)) {
                            // A DELETED object in the item's processing field means one call
                            // removed several sub-items, and each is reported under its own key.
                            // Otherwise the item itself is marked DELETE.
                            JsonNode deleted = ProcessingMarkers.processField(item).path("DELETED");
                            if (deleted.isObject()) {
                                // bulk delete: report each deleted sub-item
                                deleted.fields()
                                        .forEachRemaining(e ->
                                        {
                                            ObjectNode value = (ObjectNode) e.getValue();
                                            ctx.itemProcessed(e.getKey(), value);
                                        });
                            } else {
                                // plain delete
                                ProcessingMarkers.setAction(item, ProcessingMarkers.Action.DELETE);
                                ctx.itemProcessed(descriptor.businessKey(item), item);
                            }
                        } else {
                            // A refused deletion is still reported, marked SKIP, so every supplied
                            // item appears in the context.
                            ProcessingMarkers.setAction(item, ProcessingMarkers.Action.SKIP);
                            ctx.itemProcessed(descriptor.businessKey(item), item);
                        }
                    }
                } else {
                    ctx.warn(Transformations.class.getSimpleName() + "::" + descriptor.getName(), "Delete operation is not supported!", null);
                }
            }
            success = true;
        } finally {
            ctx.endTransformation(success, descriptor.getName());
        }
    }

    public static List<String> listParts() {
        // Delegates to TypeDescriptors.listParts().
        return TypeDescriptors.listParts();
    }
}
