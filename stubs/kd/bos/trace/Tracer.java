// Stand-in for the platform's tracer: opens a span for a component and its method.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String component, String method) {
        return new TraceSpan(component + "." + method);
    }
}
