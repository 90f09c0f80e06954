// Stand-in for the platform's thread cache: values kept for one request (the host clears it before each command).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> values = VALUES.get();
        if (!values.containsKey(key)) {
            values.put(key, supplier.get());
        }
        return (T) values.get(key);
    }

    public static <T> T get(String key, Supplier<T> supplier, boolean cacheNull) {
        return get(key, supplier);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /** The host starts each request with an empty cache. */
    public static void clear() {
        VALUES.get().clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }
}
