/*
 * Holds the filters applied to read items: one general item filter and a per-type filter set, with
 * null replaced by always-true defaults. generateTestFunction combines them into a predicate that
 * accepts a node only when the item filter passes and every filter listed for the given type
 * passes.
 */
package net.galsazo.pckg.processing.filter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;
import java.util.function.Predicate;

import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

public class FilterDto {

	private final ItemFilter itemFilter;

	private final DescriptorItemFilter descriptorItemFilter;

	protected FilterDto(ItemFilter itemFilter, DescriptorItemFilter descriptorItemFilter) {
		this.itemFilter = Optional.ofNullable(itemFilter).orElse(ItemFilter.TRUE);
		this.descriptorItemFilter = Optional.ofNullable(descriptorItemFilter).orElse(DescriptorItemFilter.TRUE);
	}

	public ItemFilter getItemFilter() {
		return itemFilter;
	}

	public DescriptorItemFilter getDescriptorItemFilter() {
		return descriptorItemFilter;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The type's filter list is looked up on each test call, not when the predicate is built.
	 */
	public Predicate<JsonNode> generateTestFunction(TypeDescriptor typeDescriptor) {
		return testItemFilter()
				.and(testTypeDescriptorFilter(typeDescriptor));
	}

	private Predicate<JsonNode> testItemFilter() {
		return j -> getItemFilter().test(j);
	}

	private Predicate<JsonNode> testTypeDescriptorFilter(TypeDescriptor typeDescriptor) {
		return j -> getDescriptorItemFilter().getByDescriptor(typeDescriptor)
				.stream().allMatch(f -> f.test(j));
	}

	/**
	 * Unset builder fields stay null, and the constructor turns them into the TRUE filters.
	 */
	public static class Builder {

		private ItemFilter itemFilter;

		private DescriptorItemFilter descriptorItemFilter;

		public Builder withItemFilter(ItemFilter itemFilter) {
			this.itemFilter = itemFilter;
			return this;
		}

		public Builder withDescriptorItemFilter(DescriptorItemFilter descriptorItemFilter) {
			this.descriptorItemFilter = descriptorItemFilter;
			return this;
		}

		public FilterDto build() {
			return new FilterDto(itemFilter, descriptorItemFilter);
		}
	}
}
