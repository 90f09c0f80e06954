// Stand-in for the platform's thread-local factory.
package kd.bos.util;

public class ThreadLocals {
    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }
}
