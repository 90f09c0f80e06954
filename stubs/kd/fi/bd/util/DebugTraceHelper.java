// Stand-in for the base module's debug-trace helper: an object as text for a trace line.
package kd.fi.bd.util;

public class DebugTraceHelper {
    public static String toString(Object value) {
        return String.valueOf(value);
    }
}
