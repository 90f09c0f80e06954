// Stand-in for the base module's buffered iterator: the elements of an iterator handed out in arrays of the buffer's size (each a copy).
package kd.fi.bd.util.iterators.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class BaseBufferedIterator<E> implements Iterator<E[]> {
    private final Iterator<E> source;
    private final ArrayBufferContextWrapper<E> buffer;

    public BaseBufferedIterator(Iterator<E> source, ArrayBufferContextWrapper<E> buffer) {
        this.source = source;
        this.buffer = buffer;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext() && buffer.getBuffer().length > 0;
    }

    @Override
    public E[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E[] array = buffer.getBuffer();
        int size = 0;
        while (size < array.length && source.hasNext()) {
            array[size++] = source.next();
        }
        if (size < array.length && !buffer.isTrimLast()) {
            Arrays.fill(array, size, array.length, null);
            return array.clone();
        }
        return Arrays.copyOf(array, size);
    }
}
