// Stand-in for the platform's row helpers: a row kept after its data set moves on (the stand-in's rows stay valid).
package kd.bos.algo;

public class RowUtil {
    public static Row persist(Row row) {
        return row;
    }
}
