// Stand-in for the platform's pair of values.
package kd.bos.algo.util;

public class Tuple2<A, B> {
    public final A t1;
    public final B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }
}
