// Stand-in for the base module's array buffer: the array a buffered iterator fills, and whether a last, partly filled buffer is handed out cut to its size.
package kd.fi.bd.util.iterators.impl;

public class ArrayBufferContextWrapper<E> {
    private final E[] buffer;
    private final boolean trimLast;

    public ArrayBufferContextWrapper(E[] buffer, boolean trimLast) {
        this.buffer = buffer;
        this.trimLast = trimLast;
    }

    E[] getBuffer() {
        return buffer;
    }

    boolean isTrimLast() {
        return trimLast;
    }
}
