// Stand-in for the base module's stopwatch: times named steps of a class's work.
package kd.fi.bd.util;

public class PerformanceWatch {
    private final String name;
    private long start;
    private long elapsed = -1L;

    public PerformanceWatch(Class<?> owner, String name, boolean enable) {
        this.name = owner.getSimpleName() + "#" + name;
    }

    public void start(String step) {
        start = System.currentTimeMillis();
    }

    public void stop() {
        elapsed = System.currentTimeMillis() - start;
    }

    /** Milliseconds from start to stop, -1 while running. */
    public long getElapsed() {
        return elapsed;
    }

    @Override
    public String toString() {
        return name + " " + elapsed + "ms";
    }
}
