// Stand-in for the base module's debug switch: tracing is on when the system property gl.debugtrace is true.
package kd.fi.bd.util;

public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("gl.debugtrace");
    }

    /** Runs the trace action when tracing is on. */
    public static void action(Runnable action) {
        if (enable()) {
            action.run();
        }
    }
}
