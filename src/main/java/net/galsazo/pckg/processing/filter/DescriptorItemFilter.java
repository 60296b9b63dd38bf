package net.galsazo.pckg.processing.filter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.galsazo.pckg.transform.descriptor.TypeDescriptor;

/**
 * Implements a type-based filtering. This filter allows the user to define some filter conditions that are applied only
 * to nodes that are of particular type.
 */
public class DescriptorItemFilter {

	public static final DescriptorItemFilter TRUE = new DescriptorItemFilter();

	private static final List<ItemFilter> TRUE_ITEM_FILTER = Collections.singletonList(ItemFilter.TRUE);

	private final Map<String, List<ItemFilter>> filters;

	public DescriptorItemFilter() {
		this(null);
	}

	public DescriptorItemFilter(Map<String, List<ItemFilter>> filters) {
		this.filters = filters != null ?
				filters.keySet().stream()
						.collect(Collectors.toMap(String::toLowerCase, k -> Collections.unmodifiableList(filters.get(k))))
				: Collections.emptyMap();
	}

	public List<ItemFilter> getByDescriptor(TypeDescriptor typeDescriptor) {
		// A type without entries gets the pass-all list, so it is not restricted.
		return filters.getOrDefault(typeDescriptor.getName().toLowerCase(), TRUE_ITEM_FILTER);
	}
}
