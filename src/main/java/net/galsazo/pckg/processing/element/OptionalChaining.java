package net.galsazo.pckg.processing.element;

import java.util.function.Function;

/**
 * Plain apply passes null straight to the wrapped function; only chains built with compose or
 * andThen stop at null.
 */
public class OptionalChaining<U, V> implements Function<U, V> {

	private final Function<U, V> wrapped;

	public OptionalChaining(Function<U, V> wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public V apply(U u) {
		return wrapped.apply(u);
	}

	/**
	 * Chains the <pre>before</pre> function in front of this one. A null input or a null result of
	 * <pre>before</pre> ends the chain with null; this function is not called in that case.
	 */
	@Override
	public <V1> Function<V1, V> compose(Function<? super V1, ? extends U> before) {
		return new OptionalChaining<>(x -> {
			U val = x != null ? before.apply(x) : null;
			return val == null ? null : apply(val);
		});

	}

	/**
	 * Chains the <pre>after</pre> function behind this one. A null input or a null result of this function
	 * ends the chain with null; <pre>after</pre> is not called in that case.
	 */
	@Override
	public <V1> Function<U, V1> andThen(Function<? super V, ? extends V1> after) {
		return new OptionalChaining<>(x -> {
			// Each link is a new OptionalChaining, so further compose or andThen calls keep the
			// null short-circuit.
			V val = x != null ? apply(x) : null;
			return val == null ? null : after.apply(val);
		});
	}

}
