/*
 * Iterator that reports one element whose retrieval fails: hasNext stays true until next runs,
 * which marks it done and calls the subclass's throwException.
 */
package com.galvitor.ojai.store.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class ErrorIterator<T> implements Iterator<T> {
    private boolean thrown = false;

    protected abstract void throwException();

    @Override
    public boolean hasNext() {
        return !thrown;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        thrown = true;
        throwException();
        throw new IllegalStateException(); // Reached only if throwException() did not throw.
    }
}
