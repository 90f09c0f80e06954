/*
 * Stores and reads values in the platform ThreadCache under keys prefixed with gl_local_, so they
 * live only for the current thread's cache.
 */
package kd.fi.gl.cache;

import kd.bos.cache.ThreadCache;

/**
 * 本地缓存：在本次请求内有效
 */
public class LocalCacheHelper {

    private static final String PREFIX = "gl_local_";

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> type) {
        // The type argument is never checked; a mismatched type only fails where the caller uses
        // the value.
        return (T) ThreadCache.get(PREFIX + key, () -> null);
    }

    public static void put(String key, Object value) {
        ThreadCache.put(PREFIX + key, value);
    }
}
