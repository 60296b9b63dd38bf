/*
 * Base for binary filter operators; the parser sets both operands after creating the operator and
 * before it is applied.
 */
package net.galsazo.pckg.processing.filter;

public abstract class ComposedFilter implements ItemFilter {

	protected ItemFilter first;
	protected ItemFilter second;

	ComposedFilter() {
	}

	public void setFirst(ItemFilter left) {
		this.first = left;
	}

	public void setSecond(ItemFilter second) {
		this.second = second;
	}
}
