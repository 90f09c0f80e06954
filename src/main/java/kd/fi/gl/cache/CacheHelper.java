/*
 * Hands out one DistributeCache per CacheModule. Each cache is created on its first request and
 * kept in a static map for as long as the class is loaded.
 */
package kd.fi.gl.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 缓存工具：按模块（分区）取缓存，所有调用方共用同一分区
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    /**
     * Synchronized because EnumMap is not thread-safe and computeIfAbsent both reads and writes
     * the map.
     */
    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
