// Stand-in for the platform's thread-local factory: thread-locals that live for one request (the host removes
// their values before each command).
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLocals {
    private static final List<ThreadLocal<?>> CREATED = new CopyOnWriteArrayList<>();

    public static <T> ThreadLocal<T> create() {
        ThreadLocal<T> local = new ThreadLocal<>();
        CREATED.add(local);
        return local;
    }

    /** The host: a new request starts with no values. */
    public static void removeAll() {
        CREATED.forEach(ThreadLocal::remove);
    }
}
