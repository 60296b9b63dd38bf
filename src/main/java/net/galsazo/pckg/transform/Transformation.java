/*
 * Declares the single method a transformation must implement, which takes a FilterDto. The default
 * overloads wrap an ItemFilter, a DescriptorItemFilter, or no filter at all into a FilterDto
 * through its builder and forward to that method.
 */
package net.galsazo.pckg.transform;

import net.galsazo.pckg.processing.ProcessingContext;
import net.galsazo.pckg.processing.filter.DescriptorItemFilter;
import net.galsazo.pckg.processing.filter.FilterDto;
import net.galsazo.pckg.processing.filter.ItemFilter;

public interface Transformation {

    void transform(ProcessingContext ctx, FilterDto filter);

    default void transform(ProcessingContext ctx, ItemFilter filter) {
        this.transform(ctx, new FilterDto.Builder().withItemFilter(filter).build());
    }

    default void transform(ProcessingContext ctx, DescriptorItemFilter filter) {
        this.transform(ctx, new FilterDto.Builder().withDescriptorItemFilter(filter).build());
    }

    default void transform(ProcessingContext ctx) {
        // With no filter given, the builder's defaults apply.
        this.transform(ctx, new FilterDto.Builder().build());
    }
}
