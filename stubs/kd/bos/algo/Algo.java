// Stand-in for the platform's algorithm engine entry: a new computing context (data sets here are in memory).
package kd.bos.algo;

public class Algo {
    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
