/*
 * Pair of two final item references with value equality, usable as a map key or set element.
 */
package kd.fi.gl.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 二元组
 */
public class Tuple<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final T1 item1;

    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null; type arguments are not checked, so two tuples
        // with equal items are equal whatever their declared types.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> other = (Tuple<?, ?>) o;
        return Objects.equals(item1, other.item1) && Objects.equals(item2, other.item2);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: Objects.hash over both items, with null items allowed.
        return Objects.hash(item1, item2);
    }

    public static <T1, T2> Tuple<T1, T2> create(T1 item1, T2 item2) {
        return new Tuple<>(item1, item2);
    }
}
