// Stand-in for the platform's trace span: a timed scope of a call (kept only as long as it is open).
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String name;
    private final long start = System.currentTimeMillis();

    TraceSpan(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    @Override
    public void close() {
        // the span ends: nothing is reported in the stand-in
    }
}
