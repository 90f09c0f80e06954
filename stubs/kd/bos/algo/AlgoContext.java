// Stand-in for the platform's algorithm context: a scope that closes the data sets of a computation (nothing to release in memory).
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
        // in-memory data sets need no release
    }
}
