/*
 * Maps a source iterator lazily and drops every element that the function maps to null. One
 * transformed value is held in a buffer between hasNext and next.
 */
package net.galsazo.pckg.processing;

import java.util.Iterator;
import java.util.function.Function;

public class TransformingIterator<T, R> implements Iterator<R> {
    private final Iterator<T> source;
    private final Function<T, R> transform;
    private R nextVal = null;
    public TransformingIterator(Iterator<T> source, Function<T, R> transform) {
        this.source = source;
        this.transform = transform;
    }


    @Override
    public boolean hasNext() {
        // Repeated hasNext calls don't advance the source while a value is already buffered.
        fetchNext();
        return nextVal != null;
    }

    private void fetchNext() {
        // Skips null results: for a source a, b, c where b maps to null, the iterator yields f(a)
        // and then f(c).
        while(nextVal == null && source.hasNext()) {
            nextVal = transform.apply(source.next());
        }
    }

    @Override
    public R next() {
        if(nextVal == null) {
            fetchNext();
        }
        if(nextVal == null) {
            throw new IllegalStateException("No more values available!");
        }
        R retVal = nextVal;
        // Clearing the buffer makes the following hasNext or next fetch a fresh value.
        nextVal = null;
        return retVal;
    }
}
